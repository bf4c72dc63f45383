/*
 * Runs its network work off the main thread. It first gets a registration id for senderId from
 * GoogleCloudMessaging, then sends that id with the device's ANDROID_ID as a form-encoded POST to
 * url. Back on the main thread it can show the push_activate toast.
 */
package agency.aic.wpapp;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.Toast;

import appa19agencysfr.wpapp.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Registers with the push service, then posts the registration id and the ANDROID_ID to url.
 */
class PushRegisterTask extends AsyncTask<Void, Void, Void> {

    private final String url;
    private final String senderId;
    private final Context context;
    private final GoogleCloudMessaging gcm;
    private final boolean showToast;
    private final String androidId;

    public PushRegisterTask(String url, String senderId, Context context, GoogleCloudMessaging gcm, boolean showToast) {
        this.url = url;
        this.senderId = senderId;
        this.context = context;
        this.gcm = gcm;
        this.showToast = showToast;
        // Read once at construction; it can be null, which is sent as an empty id.
        this.androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            String regid = gcm.register(senderId);
            // Both names and values are URL-encoded, e.g. regid "a:b" with no ANDROID_ID gives
            // "regid=a%3Ab&id=".
            String postContent = String.format("%s=%s&%s=%s",
                    URLEncoder.encode("regid", "UTF-8"),
                    URLEncoder.encode(regid, "UTF-8"),
                    URLEncoder.encode("id", "UTF-8"),
                    URLEncoder.encode(androidId == null ? "" : androidId, "UTF-8"));

            URLConnection conn = new URL(url).openConnection();
            // Enabling output turns the request into a POST carrying postContent as its body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream oStream = conn.getOutputStream();
            oStream.write(postContent.getBytes("UTF-8"));
            oStream.close();
            // Reading the response completes the exchange; its body is discarded.
            conn.getInputStream().close();
        } catch (IOException e) {
            // An IOException from register or from the connection skips the remaining steps,
            // leaving only this trace.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs whether or not registration succeeded, since doInBackground returns null in both
        // cases.
        if (showToast) {
            Toast.makeText(context, context.getString(R.string.push_activate), Toast.LENGTH_SHORT).show();
        }
    }
}
