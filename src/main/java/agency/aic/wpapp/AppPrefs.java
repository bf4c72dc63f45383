package agency.aic.wpapp;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's stored settings. Each key lives in the SharedPreferences file of the same name, under
 * the entry key, so code that opens that file directly reads the same value. Arrays are kept as
 * JSON text, which gives back every string exactly as it was put.
 */
public class AppPrefs {

    private final Context context;

    public AppPrefs(Context context) {
        this.context = context;
    }

    private SharedPreferences file(String key) {
        return context.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    // The file holds only this entry, so reading them all is cheap and never throws on a type.
    private Object value(String key) {
        return file(key).getAll().get(key);
    }

    public String getString(String key) {
        Object v = value(key);
        return v == null ? "" : String.valueOf(v);
    }

    public int getInt(String key) {
        Object v = value(key);
        return v instanceof Integer ? (Integer) v : 0;
    }

    // Like getInt, but 1 when unset: StartActivity stores the site's maxID while it is still 1.
    public Integer getIntPref(String key) {
        Object v = value(key);
        return v instanceof Integer ? (Integer) v : Integer.valueOf(1);
    }

    private JSONArray array(String key) {
        Object v = value(key);
        if (v instanceof String) {
            try {
                return new JSONArray((String) v);
            } catch (JSONException e) {
            }
        }
        return new JSONArray();
    }

    public int getArraySize(String key) {
        return array(key).length();
    }

    public String[] getStringArray(String key) {
        JSONArray a = array(key);
        String[] values = new String[a.length()];
        for (int i = 0; i < values.length; i++)
            values[i] = a.isNull(i) ? null : a.optString(i);
        return values;
    }

    public int[] getIntArray(String key) {
        JSONArray a = array(key);
        int[] values = new int[a.length()];
        for (int i = 0; i < values.length; i++)
            values[i] = a.optInt(i);
        return values;
    }

    // apply() updates the shared in-memory copy at once, so a read right after sees the value.
    public void put(String key, String value) {
        file(key).edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        file(key).edit().putInt(key, value).apply();
    }

    public void put(String key, String[] values) {
        JSONArray a = new JSONArray();
        for (String s : values)
            a.put(s);
        put(key, a.toString());
    }

    public void put(String key, int[] values) {
        JSONArray a = new JSONArray();
        for (int n : values)
            a.put(n);
        put(key, a.toString());
    }

    public void remove(String key) {
        file(key).edit().remove(key).apply();
    }

    /**
     * Records the key under which ConfigFetcher keeps the configuration being loaded (StartActivity
     * builds it without the "!" step), so DataSyncer can tell when mainUrl has moved to another site.
     */
    public void saveUrlKey(String urlKey) {
        put("configUrlKey", urlKey.replace("!", "_"));
    }
}
