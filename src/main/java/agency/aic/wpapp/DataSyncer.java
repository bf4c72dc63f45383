package agency.aic.wpapp;

import android.app.Activity;
import android.os.AsyncTask;

import appa19agencysfr.wpapp.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs after each list load and keeps the stored configuration in step with the site: when the
 * site's version_app differs from the stored one, or the configuration was stored for another
 * mainUrl, it clears "version" so that the next start loads the configuration again.
 */
class DataSyncer {

    private final Activity activity;
    private final AppPrefs prefs;

    public DataSyncer(Activity activity) {
        this.activity = activity;
        this.prefs = new AppPrefs(activity);
    }

    public void sync() {
        String mainUrl = prefs.getString("mainUrl");
        // No site, or a reload is already due: nothing to check.
        if (mainUrl.equals("") || prefs.getString("version").equals(""))
            return;

        String url = mainUrl + activity.getString(R.string.api_url_category);
        String configKey = prefs.getString("configUrlKey");
        if (!configKey.equals("") && !configKey.equals(ConfigFetcher.urlKey(url))) {
            // The stored configuration was loaded for another site.
            prefs.put("version", "");
            return;
        }
        new VersionCheckTask().execute(url);
    }

    private class VersionCheckTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... url) {
            // Only a fresh answer counts: the kept copy tells nothing about the site now.
            return new ConfigFetcher(activity).fetchFresh(url[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result == null)
                return;
            JSONArray config = result.optJSONArray("config");
            JSONObject first = config != null ? config.optJSONObject(0) : null;
            if (first != null && first.has("version_app")
                    && !first.optString("version_app").equals(prefs.getString("version_app")))
                prefs.put("version", "");
        }
    }
}
