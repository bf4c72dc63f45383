/*
 * Posts this device's ANDROID_ID to a fixed URL as a form-encoded body, on an AsyncTask background
 * thread. The request also carries the current locale and the same ID as headers. Calling
 * execute() runs doInBackground, which calls registerInBackground and then sendDeviceId;
 * onRegistered then runs on the UI thread through onPostExecute. Encoding and network failures are
 * caught and printed rather than thrown.
 */
package agency.aic.wpapp;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

class DeviceIdPoster extends AsyncTask<Void, Void, Void> {

    private final String url;
    private final Context context;
    /**
     * Read once, on the thread that creates the task; the ID header in sendDeviceId reads the
     * setting again at send time.
     */
    private String androidId = null;

    private boolean registered = false;

    public DeviceIdPoster(String url, Context context) {
        this.url = url;
        this.context = context;
        this.androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns Locale.toString() of the current resource configuration, which joins language and
     * country with an underscore, e.g. fr_FR, or gives just fr when no country is set.
     */
    private String getLocaleTag() {
        java.util.Locale locale = context.getResources().getConfiguration().locale;
        return locale.toString();

    }

    private void sendDeviceId() {

        OutputStream oStream = null;
        String postContent = null;

        try {
            // The body is a single form pair such as id=<url-encoded ID>; if encoding fails,
            // postContent stays null and the request is still made, with an empty body.
            postContent = String.format("%s=%s",
                    URLEncoder.encode("id", "UTF-8"),
                    URLEncoder.encode(this.androidId, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        URLConnection conn = null;
        try {
            conn = new URL(this.url).openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (conn != null) {
            // Every request property must be set before getOutputStream connects, because
            // URLConnection rejects property changes once it is connected.
            conn.setDoOutput(true);
            conn.addRequestProperty("X-WPAPPNINJA-LOCALE", getLocaleTag());
            conn.addRequestProperty("X-WPAPPNINJA-ID", Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            try {
                oStream = conn.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (oStream != null) {
                if (postContent != null) {
                    try {
                        oStream.write(postContent.getBytes("UTF-8"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    oStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                // Opening the input stream is what actually performs the request; without it the
                // POST may never be sent. The stream is closed unread.
                conn.getInputStream().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected Void registerInBackground(Void... arg0) {
        sendDeviceId();

        return null;
    }

    protected void onRegistered(Void result) {
        super.onPostExecute(result);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        return registerInBackground(arg0);
    }

    @Override
    protected void onPostExecute(Void result) {
        onRegistered(result);
    }
}
