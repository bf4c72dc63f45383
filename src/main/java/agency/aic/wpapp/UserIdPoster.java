/*
 * Sends this device's ANDROID_ID as form field u to a fixed URL on an AsyncTask background thread,
 * then shows a toast with the notif_disabled string on the UI thread. doInBackground calls
 * runInBackground, which calls sendUserId; onPostExecute calls notifyOptOut. Encoding and network
 * failures are caught and printed, so the toast still appears after a failed request.
 */
package agency.aic.wpapp;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.Toast;

import appa19agencysfr.wpapp.R;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

class UserIdPoster extends AsyncTask<Void, Void, Void> {

    private final String url;
    private final Context context;
    /**
     * Read once in the constructor; only the form body uses it.
     */
    private String androidId = null;

    public UserIdPoster(String url, Context context) {
        this.url = url;
        this.context = context;
        this.androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    private void sendUserId() {

        OutputStream oStream = null;
        String postContent = null;

        try {
            // The body is a single pair such as u=<url-encoded ID>; unlike the device-ID request,
            // this one adds no locale or ID headers.
            postContent = String.format("%s=%s",
                    URLEncoder.encode("u", "UTF-8"),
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
            // Properties are set before getOutputStream connects, because URLConnection no longer
            // accepts them once it is connected.
            conn.setDoOutput(true);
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
                // Opening the input stream sends the request; the response is closed unread.
                conn.getInputStream().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected Void runInBackground(Void... arg0) {
        sendUserId();

        return null;
    }

    protected void notifyOptOut(Void result) {
        // This runs on the UI thread, as Toast requires, so the context must still be usable when
        // the request finishes.
        Toast.makeText(context, context.getString(R.string.notif_disabled), Toast.LENGTH_SHORT).show();
        super.onPostExecute(result);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        return runInBackground(arg0);
    }

    @Override
    protected void onPostExecute(Void result) {
        notifyOptOut(result);
    }
}
