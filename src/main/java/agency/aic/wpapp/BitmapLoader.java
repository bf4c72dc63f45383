package agency.aic.wpapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads and decodes one image. Blocking: call it off the main thread.
 */
class BitmapLoader {

    /**
     * Returns the decoded image, or null when the download or the decoding fails.
     */
    public Bitmap load(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(true);
            InputStream iStream = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(iStream);
            iStream.close();
            return bitmap;
        } catch (Throwable e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
