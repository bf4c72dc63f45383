package agency.aic.wpapp;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one of the site's JSON feeds (configuration, post list, post), keeps the body in
 * AppPrefs under the URL's key and serves the kept body when the site can't be reached.
 * Blocking: call it off the main thread.
 */
class ConfigFetcher {

    private final AppPrefs prefs;

    public ConfigFetcher(Activity activity) {
        this.prefs = new AppPrefs(activity);
    }

    // The key ListActivity's refresh removes before loading a list again.
    static String urlKey(String url) {
        return url.replace("://", "_").replace(".", "_").replace("/", "_").replace("_bycat_0", "_recent").replace("!", "_");
    }

    // The site's answer, else the kept body, else null.
    public JSONObject fetch(String url) {
        JSONObject fresh = fetchFresh(url);
        if (fresh != null)
            return fresh;
        String kept = prefs.getString(urlKey(url));
        if (kept.equals(""))
            return null;
        try {
            return new JSONObject(kept);
        } catch (JSONException e) {
            return null;
        }
    }

    // Only the site's answer (HTTP 200 with a JSON object), kept for later; null otherwise.
    JSONObject fetchFresh(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            InputStream iStream = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // A read cut short throws, and fetch serves the kept body instead.
            StreamUtils.copyStream(iStream, body);
            iStream.close();

            String text = body.toString("UTF-8");
            JSONObject json = new JSONObject(text);
            prefs.put(urlKey(url), text);
            return json;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
