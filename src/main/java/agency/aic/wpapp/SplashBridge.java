/*
 * Lets page JavaScript in a WebView hide a splash ImageView.
 */
package agency.aic.wpapp;

import android.webkit.JavascriptInterface;
import android.widget.ImageView;

public class SplashBridge {
    ImageView imageView;

    public SplashBridge(ImageView imageView) {
        this.imageView = imageView;
    }

    @JavascriptInterface
    public String hideSplashscreen() {
        // Bridge calls arrive off the UI thread, so the visibility change is posted to the view.
        this.imageView.post(new Runnable() {
            public void run() {
                imageView.setVisibility(ImageView.GONE);
            }
        });
        return "1";

    }
}
