/*
 * Robolectric tests of the screens built on a WebView, of the settings screen and of QR scanning.
 * FormActivity builds a form URL from the title, the theme accent and the night flag, and opens
 * PDFs in an online viewer with a download item. SpeedActivity loads the site's home page with its
 * headers and a JavaScript bridge that hides the splash image. It also routes each link by its
 * kind and can switch to another site through a launch link. Scan results are turned into a
 * screen, a dialog or a toast depending on their content. Other checks cover the settings screen's
 * stored choices under the black night theme.
 */
package agency.aic.wpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import appa19agencysfr.wpapp.R;

import com.google.zxing.integration.android.IntentIntegrator;

import java.net.URLEncoder;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.site.SiteServer;

/** The form, speed, settings and QR code screens on the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends SiteTest {
    /**
     * The scanner activity that QR scans start; the scan tests compare started components against
     * this class name.
     */
    static final String CAPTURE = "com.journeyapps.barcodescanner.CaptureActivity";

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    static String loaded(Activity activity) {
        // Reads the last URL the WebView was asked to load, as recorded by its shadow.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void formLoadsWithTheThemeAccentAndNightMode() {
        firstStart();
        new AppPrefs(app).put("NIGHTMODE", 1);
        FormActivity form = launch(FormActivity.class, new Intent(app, FormActivity.class)
                .putExtra("ID", "2").putExtra("preloadTitre", "Contact"));
        // The form path ends with the preloaded title, then "&c=" with the accent colour's hex
        // digits, then "&night" because NIGHTMODE is 1.
        assertEquals(site.baseUrl() + "api/form/Contact/&c=FF5252&night", loaded(form));
    }

    @Test
    public void pdfPermalinkShowsInTheViewerWithADownloadItem() throws Exception {
        firstStart();
        String pdf = site.baseUrl() + "files/guide.pdf";
        FormActivity form = launch(FormActivity.class, new Intent(app, FormActivity.class).putExtra("permalink", pdf));
        // PDF permalinks go through the Drive viewer with the file URL encoded as UTF-8.
        assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=" + URLEncoder.encode(pdf, "utf-8"), loaded(form));
        // The menu is built on a later pass of the main looper, so the download item exists only
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((Toolbar) form.findViewById(R.id.toolbar)).getMenu().findItem(R.id.download));
    }

    @Test
    public void speedModeLoadsTheSiteWithHeadersAndSplashBridge() throws Exception {
        // The speed flag and home page are set before the first start so that the first start
        // routes home to SpeedActivity.
        site.data().getJSONArray("config").getJSONObject(0).put("speed", "1").put("home_page", site.baseUrl());
        Intent home = firstStart();
        assertEquals(SpeedActivity.class.getName(), home.getComponent().getClassName());
        WebView web = webView(launch(SpeedActivity.class, home));
        assertEquals(site.baseUrl(), shadowOf(web).getLastLoadedUrl());
        assertEquals("1", shadowOf(web).getLastAdditionalHttpHeaders().get("X-WPAPPNINJA"));
        assertEquals("device-1", shadowOf(web).getLastAdditionalHttpHeaders().get("X-WPAPPNINJA-ID"));
        SplashBridge bridge = (SplashBridge) shadowOf(web).getJavascriptInterface("wpmobileapp");
        // The bridge is called off the main thread, as a page script would call it, and returns
        // "1".
        assertEquals("1", Executors.newSingleThreadExecutor().submit(bridge::hideSplashscreen).get());
        // The hide runs on the main thread, so the looper must idle before the image shows as
        // GONE.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bridge.imageView.getVisibility());

        SiteServer other = new SiteServer(0);
        try {
            other.data().getJSONArray("config").getJSONObject(0).put("speed", "1")
                    .put("home_page", other.baseUrl() + "home/").put("appname", "Other Site");
            // A link carrying wpappninjalaunch with another base URL is taken over rather than
            // loaded. The start it triggers reads the other site's configuration.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    site.baseUrl() + "?wpappninjalaunch=" + other.baseUrl()));
            launch(StartActivity.class, nextStarted());
            Intent second = nextStarted();
            assertEquals(other.baseUrl() + "home/", second.getStringExtra("permalink"));
            // The other site's name is stored under app_name_, and its home page becomes the next
            // screen's permalink.
            assertEquals("Other Site", new AppPrefs(app).getString("app_name_"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void speedModeRoutesLinksAndAppLinkScans() throws Exception {
        site.data().getJSONArray("config").getJSONObject(0).put("all_link_browser", "0");
        firstStart();
        String base = site.baseUrl();
        SpeedActivity speed = launch(SpeedActivity.class, new Intent(app, SpeedActivity.class).putExtra("permalink", base));
        WebView web = webView(speed);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // With all_link_browser "0", a page on the same site stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, base + "page/2/"));
        assertTrue(client.shouldOverrideUrlLoading(web, base + "?wpappninjasharelink=http://x.test/a&wpappninjasharetext=Look"));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share link's text and URL are joined with a space into the chooser's EXTRA_TEXT.
        assertEquals("Look http://x.test/a", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(client.shouldOverrideUrlLoading(web, base + "files/photo.jpg"));
        Intent file = nextStarted();
        assertEquals(FormActivity.class.getName(), file.getComponent().getClassName());
        // A file link on the site opens in FormActivity rather than the WebView.
        assertEquals(base + "files/photo.jpg", file.getStringExtra("permalink"));

        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:1/elsewhere"));
        Intent outside = nextStarted();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        // A link to another host is handed to an ACTION_VIEW intent.
        assertEquals("http://127.0.0.1:1/elsewhere", outside.getDataString());

        // The wpappqrcode parameter starts the scanner.
        assertTrue(client.shouldOverrideUrlLoading(web, base + "?wpappqrcode=1"));
        assertEquals(CAPTURE, nextStarted().getComponent().getClassName());
        speed.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                scanned(base.replace("http://", "appa19agencysfrwpapp://") + "post/"));
        Intent own = nextStarted();
        assertEquals(SpeedActivity.class.getName(), own.getComponent().getClassName());
        assertEquals(base + "post/", own.getStringExtra("permalink"));
    }

    @Test
    public void settingsAreStoredOnTheBlackNightTheme() {
        firstStart();
        AppPrefs prefs = new AppPrefs(app);
        prefs.put("theme", "black");
        prefs.put("NIGHTMODE", 1);
        HideActivity hide = launch(HideActivity.class, new Intent(app, HideActivity.class));
        // Theme "black" together with NIGHTMODE 1 selects the black night style.
        assertEquals(R.style.AppTheme_night_Black, (int) shadowOf(hide).callGetThemeResId());

        CheckBox night = hide.findViewById(R.id.nightmode);
        assertTrue(night.isChecked());
        night.performClick();
        assertEquals(0, prefs.getInt("NIGHTMODE"));
        ((ViewGroup) night.getParent()).getChildAt(0).performClick();
        assertEquals(1, prefs.getInt("TYPE_DE_VUE"));
        ((Spinner) hide.findViewById(R.id.policesize)).setSelection(4);
        // The spinner's selection callback is posted, so readsize is stored only after the main
        // looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("verybig", prefs.getString("readsize"));

        CheckBox sport = hide.findViewById(R.id.add_cat).findViewById(5);
        sport.performClick();
        assertEquals("!5!", prefs.getString("EXCLUDE_CAT"));
        sport.performClick();
        // A second click removes the id again, and with no ids left EXCLUDE_CAT is the empty
        // string.
        assertEquals("", prefs.getString("EXCLUDE_CAT"));
    }

    @Test
    public void drawerScanStartsTheScannerAndActsOnTheResult() {
        ListActivity list = launch(ListActivity.class, firstStart());
        ExpandableListView drawer = list.findViewById(R.id.RecyclerView);
        // Child 6 of group 0 is the scan entry. Its flat position is computed from the packed
        // position, since drawer clicks use flat positions.
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 6)), 0);
        assertEquals(CAPTURE, nextStarted().getComponent().getClassName());

        list.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scanned("http://127.0.0.1:1/page"));
        Intent web = nextStarted();
        assertEquals(FormActivity.class.getName(), web.getComponent().getClassName());
        // A scanned URL opens FormActivity with that URL as permalink.
        assertEquals("http://127.0.0.1:1/page", web.getStringExtra("permalink"));

        list.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scanned("just some text"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Scanned text that is not a link is shown as the title of a dialog.
        assertEquals("just some text", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());

        list.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        // A cancelled scan without data shows the emptycode toast.
        assertEquals(list.getString(R.string.emptycode), ShadowToast.getTextOfLatestToast());
    }

    static Intent scanned(String text) {
        // The scanner reports its text in the SCAN_RESULT extra, which is where the result
        // handlers read it.
        return new Intent().putExtra("SCAN_RESULT", text);
    }
}
