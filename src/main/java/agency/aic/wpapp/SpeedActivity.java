/*
 * Hosts a themed WebView screen. It loads either a "permalink" extra or a form page built from the
 * stored main URL and the intent's "ID" extra. Link taps are routed to the same WebView, the
 * external browser, FormActivity, a share sheet, a push-settings dialog or a QR scan. onCreate
 * picks a theme from preferences before inflating the layout, then sets up ads, the WebView
 * clients, analytics and a one-time push prompt. The chrome client's file chooser and geolocation
 * prompt store their callbacks in fields, and onActivityResult and onRequestPermissionsResult
 * complete them later, matched by request codes 1 and 990. Fields such as prefs and
 * currentActivity are assigned in onCreate, so every other callback assumes it has already run.
 */
package agency.aic.wpapp;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import appa19agencysfr.wpapp.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizDelegate;
import com.purplebrain.adbuddiz.sdk.AdBuddizError;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SpeedActivity extends AppCompatActivity {

    /**
     * Scan launcher bound to this activity; the scanner's result comes back through
     * onActivityResult and is parsed there.
     */
    private IntentIntegrator qrScanner;
    /**
     * Assigned in onCreate only after the theme switch. URL routing, QR handling and the push
     * dialogs read mainUrl, projectid and all_link_browser from it.
     */
    private AppPrefs prefs;
    /**
     * Points at this activity once onCreate runs; isNetworkAvailable and the QR dialog depend on
     * it being set.
     */
    private Activity currentActivity;
    /**
     * Kept in a field so the load listener can check and show the same interstitial instance it
     * was attached to.
     */
    private InterstitialAd splashAd;

    /**
     * Hex colour strings chosen by the theme switch in onCreate; statusBarColor is later passed to
     * Color.parseColor, so it must be a valid "#RRGGBB" form.
     */
    private String toolbarColor;
    private String statusBarColor;
    private View rootView;
    /**
     * Upload callback for API levels below Lollipop, completed with a single Uri in
     * onActivityResult for request code 1.
     */
    private ValueCallback<Uri> filePathCallback;
    /**
     * Upload callback stored by onShowFileChooser. It must receive exactly one value and then be
     * cleared, or the page's file input cannot start a new selection.
     */
    private ValueCallback<Uri[]> filePathCallbackLollipop;
    /**
     * URL loaded into the WebView. The media-permission results also download it when
     * isFileDownload is set.
     */
    private String currentUrl;
    /**
     * Holds "file:" plus the absolute path of the photo target, so Uri.parse yields a file Uri
     * when the camera returns no intent data.
     */
    private String cameraFilePath;
    /**
     * True when currentUrl ends in an image or PDF suffix; this enables zoom settings and the
     * download after a media permission grant.
     */
    private boolean isFileDownload = false;
    /**
     * Origin and callback of a geolocation prompt waiting on the location permission; answered in
     * onRequestPermissionsResult for code 990.
     */
    private String pendingGeoOrigin;
    private GeolocationPermissions.Callback pendingGeoCallback;
    /**
     * Returned to the pre-Lollipop upload callback when a successful result carries no intent.
     */
    private Uri pendingUri = null;
    private WebView webView;
    /**
     * Both simply alias this activity; they are set in onCreate before the WebView clients that
     * read them are created.
     */
    private Context activityContext;
    private Activity activity;


    /**
     * A network that is still connecting counts as available. A null active network, such as in
     * airplane mode, yields false, which onCreate uses to switch the WebView to cache-first
     * loading.
     */
    private boolean isNetworkAvailable() {
        boolean isNetworkAvailable = false;
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            isNetworkAvailable = true;
        }
        return isNetworkAvailable;
    }

    /**
     * Only a SUCCESS status counts. Missing, disabled or outdated services return false, which
     * suppresses both push-registration dialogs.
     */
    private boolean isPlayServicesAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * If the system advises a rationale for storage, a persistent Snackbar asks first and requests
     * storage alone with code 1. Otherwise, if a rationale is advised for the camera, it requests
     * the camera alone with code 2. With no rationale, both are requested together with code 3.
     * onRequestPermissionsResult checks one or two grant entries to match.
     */
    private void requestMediaPermissions() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar.make(this.rootView, getString(R.string.media_required), Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(SpeedActivity.this.activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }).show();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this.activity, Manifest.permission.CAMERA)) {
            Snackbar.make(this.rootView, getString(R.string.media_required), Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(SpeedActivity.this.activity, new String[]{Manifest.permission.CAMERA}, 2);
                }
            }).show();
        } else {
            ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 3);
        }
    }

    /**
     * One entry point serves two flows: QR scan results and the file-chooser result with request
     * code 1. The scan branch is tried first, and the upload handling below runs regardless of its
     * outcome.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri result = null;

        // The scanner library returns null for request codes that are not its own, so a
        // file-chooser result skips this whole block.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            // Null contents means the scan was cancelled or read nothing; the user only sees a
            // toast.
            if (scanResult.getContents() == null) {
                Toast.makeText(this, getString(R.string.emptycode), Toast.LENGTH_LONG).show();
            } else {
                String u = scanResult.getContents();
                if (u.contains(getString(R.string.app_uri).replaceAll("\\.", "") + "://")) {
                    u = u.replaceAll(getString(R.string.app_uri).replaceAll("\\.", "") + "://", "http://");
                }
                if (prefs.getString("mainUrl").contains("https://")) {
                    u = u.replaceAll("http://", "https://");
                } else if (prefs.getString("mainUrl").contains("http://")) {
                    u = u.replaceAll("https://", "http://");
                }
                // The test uses the original contents, not u, so only codes written with the app's
                // own scheme open in a new SpeedActivity with the rewritten URL.
                if (scanResult.getContents().contains(currentActivity.getString(R.string.app_uri).replaceAll("\\.", "") + "://")) {
                    Intent intent1 = new Intent(SpeedActivity.this, SpeedActivity.class);
                    intent1.putExtra("permalink", u);
                    startActivity(intent1);
                } else {
                    if (URLUtil.isValidUrl(scanResult.getContents())) {
                        // When all_link_browser is "1", http(s) URLs open in FormActivity and
                        // other schemes go to an external app. Any other value sends every valid
                        // URL to an external app.
                        if (prefs.getString("all_link_browser").equals("1")) {
                            if (!scanResult.getContents().startsWith("http")) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(scanResult.getContents()));
                                startActivity(browserIntent);
                            } else {
                                Intent intent2 = new Intent(SpeedActivity.this, FormActivity.class);
                                intent2.putExtra("permalink", scanResult.getContents());
                                startActivity(intent2);
                            }
                        } else {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(scanResult.getContents()));
                            startActivity(browserIntent);
                        }
                    } else {
                        // Text that is not a URL is shown as the title of a dialog whose OK button
                        // only dismisses it.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(currentActivity);
                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        alertDialogBuilder.setTitle(scanResult.getContents());
                        alertDialogBuilder.show();
                    }
                }
            }
        }
        // Legacy upload path. A cancelled or failed pick sends null, and a successful one with no
        // intent falls back to pendingUri.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 1) {
                if (this.filePathCallback != null) {
                    if (resultCode != RESULT_OK) {
                        result = null;
                    } else if (intent == null) {
                        result = this.pendingUri;
                    } else {
                        try {
                            result = intent.getData();
                        } catch (Exception e) {
                        }
                    }
                    // The callback is cleared after one delivery so a later result cannot complete
                    // a request that has already finished.
                    this.filePathCallback.onReceiveValue(result);
                    this.filePathCallback = null;
                } else {
                    // With no upload waiting there is nothing to deliver, so the method ends here.
                    return;
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 1 && this.filePathCallbackLollipop != null) {
                // Traces as follows: not RESULT_OK gives null. RESULT_OK with a null intent gives
                // the camera photo if cameraFilePath is set, else null. RESULT_OK with an intent
                // gives its data string as one Uri, or null when the data string is null.
                Uri[] resultArray = resultCode == RESULT_OK ? intent == null ? this.cameraFilePath != null ? new Uri[]{Uri.parse(this.cameraFilePath)} : null : intent.getDataString() != null ? new Uri[]{Uri.parse(intent.getDataString())} : null : null;
                // fall back to the camera photo only for a successful result
                if (resultCode == RESULT_OK && resultArray == null && this.cameraFilePath != null) {
                    resultArray = new Uri[]{Uri.parse(this.cameraFilePath)};
                }
                // Delivers exactly once, even when the value is null for a cancel, and then clears
                // the field so the next onShowFileChooser can store a fresh callback.
                this.filePathCallbackLollipop.onReceiveValue(resultArray);
                this.filePathCallbackLollipop = null;
            } else {
                // Results for other request codes, or code 1 with no pending callback, go to the
                // default handling.
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * Back first walks the WebView's own history and only leaves the activity when no earlier page
     * remains.
     */
    public void onBackPressed() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }


    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters here. The theme must be applied before setContentView, prefs is only assigned
     * after the switch, and the WebView clients are created after the fields they read.
     */
    protected void onCreate(Bundle savedInstanceState) {
        String urlExt;
        String themeColor;
        String theme;
        int nightmode;
        super.onCreate(savedInstanceState);

        // Clears the stored notification counter and the launcher icon badge each time this screen
        // is created.
        SharedPreferences settings = getSharedPreferences("NB_NOTIF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("nb", 0);
        editor.apply();

        me.leolin.shortcutbadger.ShortcutBadger.removeCount(this);

        currentActivity = this;

        this.qrScanner = new IntentIntegrator(this);

        // A fresh AppPrefs is used because this.prefs is not assigned until after the switch. Any
        // NIGHTMODE value other than 0 selects the night style.
        theme = new AppPrefs(this).getString("theme");
        nightmode = new AppPrefs(this).getInt("NIGHTMODE");

        // Each case fixes the toolbar and status-bar colours and an accent colour, and applies a
        // day or night style. The accent is the same for day and night; only the style resource
        // differs.
        switch (theme) {

            case "black":
                toolbarColor = "#818286";
                statusBarColor = "#4f5054";
                if (nightmode == 0) {
                    themeColor = "#000000";//day
                    setTheme(R.style.AppTheme_dayy_Black);
                } else {
                    themeColor = "#000000";//night
                    setTheme(R.style.AppTheme_night_Black);
                }
                break;

            case "grisrouge":
                toolbarColor = "#607D8B";
                statusBarColor = "#2e4b59";
                if (nightmode == 0) {
                    themeColor = "#ea5758";//day
                    setTheme(R.style.AppTheme_dayy_Grisrouge);
                } else {
                    themeColor = "#ea5758";//night
                    setTheme(R.style.AppTheme_night_Grisrouge);
                }
                break;

            case "blueyellow":
                toolbarColor = "#2196f3";
                statusBarColor = "#0064c1";
                if (nightmode == 0) {
                    themeColor = "#ffeb3b";//day
                    setTheme(R.style.AppTheme_dayy_Blueyellow);
                } else {
                    themeColor = "#ffeb3b";//night
                    setTheme(R.style.AppTheme_night_Blueyellow);
                }
                break;

            case "vert":
                toolbarColor = "#4CAF50";
                statusBarColor = "#1a7d1e";
                if (nightmode == 0) {
                    themeColor = "#A62A54";//day
                    setTheme(R.style.AppTheme_dayy_Vert);
                } else {
                    themeColor = "#A62A54";//night
                    setTheme(R.style.AppTheme_night_Vert);
                }
                break;

            case "rouge":
                toolbarColor = "#F44336";
                statusBarColor = "#c21104";
                if (nightmode == 0) {
                    themeColor = "#8BC34A";//day
                    setTheme(R.style.AppTheme_dayy_Rouge);
                } else {
                    themeColor = "#8BC34A";//night
                    setTheme(R.style.AppTheme_night_Rouge);
                }
                break;

            case "redblack":
                toolbarColor = "#f44336";
                statusBarColor = "#c21104";
                if (nightmode == 0) {
                    themeColor = "#000000";//day
                    setTheme(R.style.AppTheme_dayy_Redblack);
                } else {
                    themeColor = "#000000";//night
                    setTheme(R.style.AppTheme_night_Redblack);
                }
                break;

            case "lime":
                toolbarColor = "#cddc39";
                statusBarColor = "#9baa07";
                if (nightmode == 0) {
                    themeColor = "#ff4081";//day
                    setTheme(R.style.AppTheme_dayy_Lime);
                } else {
                    themeColor = "#ff4081";//night
                    setTheme(R.style.AppTheme_night_Lime);
                }
                break;

            case "orangeblue":
                toolbarColor = "#ff9800";
                statusBarColor = "#cd6600";
                if (nightmode == 0) {
                    themeColor = "#536dfe";//day
                    setTheme(R.style.AppTheme_dayy_Orangeblue);
                } else {
                    themeColor = "#536dfe";//night
                    setTheme(R.style.AppTheme_night_Orangeblue);
                }
                break;

            case "blue":
                toolbarColor = "#03A9F4";
                statusBarColor = "#0077c2";
                if (nightmode == 0) {
                    themeColor = "#FF5252";//day
                    setTheme(R.style.AppTheme_dayy_Blue);
                } else {
                    themeColor = "#FF5252";//night
                    setTheme(R.style.AppTheme_night_Blue);
                }
                break;

            case "premium":

                // A local preference object shadows the field, which is still unset at this point.
                // Stored colours lack the '#', so a theme_primary of "3F51B5" becomes "#3F51B5".
                AppPrefs prefs = new AppPrefs(SpeedActivity.this.currentActivity);
                //get colors from prefs

                toolbarColor = "#" + prefs.getString("theme_primary");
                statusBarColor = "#" + prefs.getString("theme_status");

                themeColor = "#" + prefs.getString("theme_accent");

                if (nightmode == 0) {
                    setTheme(R.style.AppTheme_dayy_Premium);
                } else {
                    setTheme(R.style.AppTheme_night_Premium);
                }

                break;

            // Unknown or empty theme names land here with the default blue palette.
            default:
                toolbarColor = "#03A9F4";
                statusBarColor = "#333333";
                if (nightmode == 0) {
                    themeColor = "#0099ff";//day
                    setTheme(R.style.AppTheme_dayy);
                } else {
                    themeColor = "#0099ff";//night
                    setTheme(R.style.AppTheme_night);
                }

                break;

        }

        Intent intent2 = getIntent();
        // This ID is only used when building the form URL in the case where no "permalink" extra
        // is present.
        String id = intent2.getStringExtra("ID");

        this.activity = this;
        this.activityContext = this;
        this.prefs = new AppPrefs(this);

        // Turns off the translucent status bar so the theme's status colour is drawn by the
        // window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // draw system bar backgrounds instead of a translucent status bar
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.parseColor(statusBarColor));
        }
        // When lightstatus is "1" on Marshmallow and later, the status bar uses dark icons. This
        // call replaces all system UI visibility flags at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.prefs.getString("lightstatus").equals("1")) {
            // light status bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.speed);
        // Anchor view for every Snackbar shown by the permission and upload flows.
        this.rootView = findViewById(R.id.main_layout);

        // Ad float AdMob
        if (!prefs.getString("admob_float").equals("")) {

            // A non-empty admob_float unit ID adds a banner to the floating bar and makes the bar
            // visible.
            AdView mAdView = new AdView(this.activity);
            mAdView.setAdSize(AdSize.g);
            mAdView.setAdUnitId(prefs.getString("admob_float"));
            final AdView finalMAdView = mAdView;
            mAdView.loadAd(new AdRequest.Builder().build());

            findViewById(R.id.floatingbar).setVisibility(View.VISIBLE);
            LinearLayout floatingbar = (LinearLayout) findViewById(R.id.floatingbar);
            floatingbar.addView(mAdView);

            // Once the ad loads, hiding and reshowing the banner forces a new layout pass, and
            // bringToFront raises it above its siblings in the bar.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    finalMAdView.setVisibility(View.GONE);
                    finalMAdView.setVisibility(View.VISIBLE);
                    finalMAdView.bringToFront();
                    Log.e("ad", "bring to front");

                }
            });
        }

        // Fullscreen Ad AdMob & AdBuddiz
        if (intent2.getStringExtra("isIntent") != null) {

            if (!prefs.getString("adbuddiz").equals("")) {

                AdBuddiz.setPublisherKey(prefs.getString("adbuddiz"));

                // Every delegate callback is empty, so ad outcomes do not change this screen's
                // behaviour.
                AdBuddiz.setDelegate(new AdBuddizDelegate() {
                    @Override
                    public void didCacheAd() {

                    }

                    @Override
                    public void didShowAd() {

                    }

                    @Override
                    public void didFailToShowAd(AdBuddizError error) {

                    }

                    @Override
                    public void didClick() {

                    }

                    @Override
                    public void didHideAd() {

                    }
                });
                // Caches and then immediately asks for an ad; whether one appears depends on the
                // SDK having one ready.
                AdBuddiz.cacheAds(currentActivity);
                AdBuddiz.showAd(currentActivity);
            }

            // The interstitial is shown as soon as it finishes loading, so it can appear over the
            // page at any point after onCreate.
            if (!prefs.getString("admob_splash").equals("")) {
                splashAd = new InterstitialAd(this);
                splashAd.setAdUnitId(prefs.getString("admob_splash"));
                splashAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int reason) {
                    }

                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdLoaded() {
                        if (splashAd.isLoaded()) {
                            splashAd.show();
                        }
                    }

                });
                AdRequest ar = new AdRequest.Builder().build();
                splashAd.loadAd(ar);
            }
        }

        /* fin ad */

        themeColor = "&c=" + themeColor.substring(1);
        String ntmode = "";

        // If the night mode has been forced, we put the value in a var
        if (new AppPrefs(SpeedActivity.this).getInt("NIGHTMODE") == 1) {
            // Appended to the form URL so the page can render its night variant.
            ntmode = "&night";
        }

        // A permalink extra always wins over the built form URL.
        if (intent2.getStringExtra("permalink") != null) {
            this.currentUrl = intent2.getStringExtra("permalink");
        } else {
            // The accent loses its '#' and gains a "&c=" prefix. For the default theme at night
            // this gives mainUrl + api_url_form + id + "/&c=0099ff&night".
            this.currentUrl = new AppPrefs(this).getString("mainUrl") + getString(R.string.api_url_form) + id + "/" + themeColor + ntmode;
        }
        // Takes the last four characters as the suffix, for example "doc.pdf" gives ".pdf". A URL
        // of four characters or fewer gives an empty suffix, which is never treated as a file.
        if (this.currentUrl.length() > 4) {
            urlExt = this.currentUrl.substring(this.currentUrl.length() - 4);
        } else {
            urlExt = "";
        }

        // "jpeg" has no dot because four characters of ".jpeg" leave only "jpeg". Any of these
        // suffixes marks the URL as a downloadable file.
        if (urlExt.equals(".png") || urlExt.equals(".jpg") || urlExt.equals("jpeg") || urlExt.equals(".gif")) {
            this.isFileDownload = true;
        } else if (urlExt.equals(".bmp")) {
            this.isFileDownload = true;
        } else if (urlExt.equals(".pdf")) {
            this.isFileDownload = true;
        } else {
            this.isFileDownload = false;
        }

        this.webView = (WebView) findViewById(R.id.webview);
        // All WebView setup, including the chrome client and the first page load, is skipped if
        // the layout lacks the webview.
        if (this.webView != null) {

            this.webView.getSettings().setJavaScriptEnabled(true);
            ImageView startscreen = (ImageView) findViewById(R.id.iswhite);
            // The start-screen image is handed to the bridge, which pages reach through the
            // JavaScript name "wpmobileapp".
            this.webView.addJavascriptInterface(new SplashBridge(startscreen), "wpmobileapp");

            // Images and PDFs get pinch zoom and open scaled to fit the screen width.
            if (this.isFileDownload) {

                this.webView.getSettings().setBuiltInZoomControls(true);

                this.webView.getSettings().setUseWideViewPort(true);
                this.webView.getSettings().setLoadWithOverviewMode(true);
            }

            this.webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The start-screen cover is hidden after every finished page load, not only
                    // after the first one.
                    ImageView startscreen = (ImageView) findViewById(R.id.iswhite);
                    startscreen.setVisibility(View.GONE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    AppPrefs prefsapp = new AppPrefs(SpeedActivity.this.activity);
                    boolean handled = false;
                    String ext = "";
                    if (url.length() > 4) {
                        ext = url.substring(url.length() - 4);
                    }
                    // File links never load in place; FormActivity receives them as a permalink.
                    if (ext.equals(".png") || ext.equals(".jpg") || ext.equals("jpeg") || ext.equals(".gif") || ext.equals(".bmp") || ext.equals(".pdf")) {
                        Intent intent = new Intent(SpeedActivity.this, FormActivity.class);
                        intent.putExtra("permalink", url);
                        SpeedActivity.this.startActivity(intent);
                        handled = true;
                    } else if (url.startsWith("data:")) {
                        handled = false;
                    } else if (url.contains("wpappninjalaunch") && SpeedActivity.this.getString(R.string.site).equals("")) {
                        Uri uri = Uri.parse(url);
                        String wpappninjalaunch = uri.getQueryParameter("wpappninjalaunch");
                        SpeedActivity.this.prefs.put("mainUrl", wpappninjalaunch);
                        SpeedActivity.this.prefs.put("mainUrl_visuel", wpappninjalaunch);
                        SpeedActivity.this.prefs.put("version", "");
                        Intent introIntent = new Intent(SpeedActivity.this, StartActivity.class);
                        introIntent.putExtra("load", true);
                        introIntent.putExtra("onapp", true);
                        introIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        SpeedActivity.this.finish();
                        SpeedActivity.this.startActivity(introIntent);
                        handled = true;
                    } else if (url.contains("wpappninjasharelink")) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        Uri uri = Uri.parse(url);

                        share.putExtra(Intent.EXTRA_TEXT, uri.getQueryParameter("wpappninjasharetext") + " " + uri.getQueryParameter("wpappninjasharelink"));
                        SpeedActivity.this.startActivity(Intent.createChooser(share, SpeedActivity.this.getString(R.string.partager)));
                        handled = true;
                    } else if (url.contains("wpapppushconfig")) {
                        String push_id = SpeedActivity.this.prefs.getString("projectid");
                        if (SpeedActivity.this.isPlayServicesAvailable() && !push_id.equals("")) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SpeedActivity.this.activity);

                            // set positive button: Yes message
                            alertDialogBuilder.setPositiveButton(SpeedActivity.this.getString(R.string.pushy), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    GoogleCloudMessaging messaging = GoogleCloudMessaging.getInstance(SpeedActivity.this.getApplicationContext());
                                    String senderId = SpeedActivity.this.prefs.getString("projectid");
                                    new PushRegisterTask(SpeedActivity.this.prefs.getString("mainUrl") + SpeedActivity.this.getString(R.string.api_url_register), senderId, SpeedActivity.this.getApplicationContext(), messaging, true).execute();
                                    SpeedActivity.this.prefs.put("pushenabled", 1);
                                }
                            });

                            // set negative button: No message
                            alertDialogBuilder.setNegativeButton(SpeedActivity.this.getString(R.string.pushn), new DialogInterface.OnClickListener() {
                                // Declining here only posts the unregister request, whereas the
                                // first-launch prompt also posts to the fake-register endpoint.
                                public void onClick(DialogInterface dialog, int id) {
                                    new UserIdPoster(SpeedActivity.this.prefs.getString("mainUrl") + SpeedActivity.this.getString(R.string.api_url_unregister), SpeedActivity.this.getApplicationContext()).execute();
                                    SpeedActivity.this.prefs.put("pushenabled", 0);
                                }
                            });

                            // set dialog message
                            alertDialogBuilder.setTitle(SpeedActivity.this.getString(R.string.pusht));
                            alertDialogBuilder.show();
                        }
                        handled = true;
                    } else if (url.contains("wpappqrcode")) {
                        // Starts a scan that may rotate freely and is silent; the result arrives
                        // in onActivityResult.
                        SpeedActivity.this.qrScanner.setOrientationLocked(false);
                        SpeedActivity.this.qrScanner.setBeepEnabled(false);
                        SpeedActivity.this.qrScanner.initiateScan();
                        handled = true;
                    } else if (url.startsWith("http://" + SpeedActivity.this.prefs.getString("mainUrl").replace("http://", "").replace("https://", "")) || url.startsWith("https://" + SpeedActivity.this.prefs.getString("mainUrl").replace("http://", "").replace("https://", ""))) {
                        handled = false;
                    } else if (!url.startsWith("http") || !prefsapp.getString("all_link_browser").equals("1")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(url));
                        SpeedActivity.this.startActivity(browserIntent);
                        handled = true;
                    } else {
                        // Off-site http(s) links reach this point only when all_link_browser is
                        // "1", and they open in FormActivity.
                        Intent intent2 = new Intent(SpeedActivity.this, FormActivity.class);
                        intent2.putExtra("permalink", url);
                        SpeedActivity.this.startActivity(intent2);
                        handled = true;
                    }
                    return handled;
                }
            });
            this.webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
            this.webView.getSettings().setAllowFileAccess(true);
            this.webView.getSettings().setAppCacheEnabled(true);
            this.webView.getSettings().setDomStorageEnabled(true);

            // Offline, the WebView serves cached pages first and only uses the network if the
            // cache lacks them.
            if (!isNetworkAvailable()) {
                this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
            if (urlExt.equals(".pdf") && !this.currentUrl.startsWith("https://drive.google.com/viewerng/viewer")) {
            }
            // These headers go with this load call only. The demo header is sent only when the
            // site string is empty, and the device's ANDROID_ID is sent as the ID header.
            Map<String, String> extraHeaders = new HashMap<>();
            if (getString(R.string.site).equals("")) {
                extraHeaders.put("X-WPAPPNINJA-DEMO", "1");
            }
            extraHeaders.put("X-WPAPPNINJA", "1");
            extraHeaders.put("X-WPAPPNINJA-ID", Settings.Secure.getString(currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID));
            this.webView.loadUrl(this.currentUrl, extraHeaders);

            this.webView.setWebChromeClient(new WebChromeClient() {
                // State saved while a fullscreen video view is shown, so that onHideCustomView can
                // restore the window.
                private WebChromeClient.CustomViewCallback customViewCallback;
                private int originalOrientation;
                private int originalSystemUiVisibility;
                private View customView;

                // Handles file inputs only when storage and camera are both granted. Otherwise it
                // asks for them and returns false, so the page must trigger the input again after
                // a grant.
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    if (ContextCompat.checkSelfPermission(SpeedActivity.this.activityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(SpeedActivity.this.activityContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // A chooser still waiting is answered with null first, so every callback
                        // the WebView hands over gets exactly one reply.
                        if (SpeedActivity.this.filePathCallbackLollipop != null) {
                            SpeedActivity.this.filePathCallbackLollipop.onReceiveValue(null);
                        }
                        SpeedActivity.this.filePathCallbackLollipop = filePathCallback;
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (takePictureIntent.resolveActivity(SpeedActivity.this.getPackageManager()) != null) {
                            File photoFile = createImageFile();
                            takePictureIntent.putExtra("PhotoPath", SpeedActivity.this.cameraFilePath);
                            if (photoFile != null) {
                                // The "file:" prefix lets onActivityResult turn this path straight
                                // into a Uri when the camera returns no data.
                                SpeedActivity.this.cameraFilePath = "file:" + photoFile.getAbsolutePath();
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            } else {
                                // Without a target file the camera option is dropped and only the
                                // content picker is offered.
                                takePictureIntent = null;
                            }
                        }
                        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        contentIntent.setType("*/*");
                        Intent[] intentArray = takePictureIntent != null ? new Intent[]{takePictureIntent} : new Intent[0];
                        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
                        chooserIntent.putExtra(Intent.EXTRA_TITLE, SpeedActivity.this.getString(R.string.image_chooser));
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                        // Code 1 ties this chooser to the upload branch of onActivityResult.
                        SpeedActivity.this.startActivityForResult(chooserIntent, 1);
                        return true;
                    } else {
                        SpeedActivity.this.requestMediaPermissions();
                        return false;
                    }
                }

                public Bitmap getDefaultVideoPoster() {
                    // Supplies a bitmap from a drawable resource as the poster the WebView shows
                    // for videos before playback.
                    return BitmapFactory.decodeResource(SpeedActivity.this.getApplicationContext().getResources(), R.drawable.abc_tab_indicator_mtrl_alpha);
                }

                public void onShowCustomView(View view, CustomViewCallback callback) {
                    // A second show request while a view is already up tears down the current one
                    // and does not display the new view.
                    if (this.customView != null) {
                        onHideCustomView();
                        return;
                    }
                    this.customView = view;
                    // Saves the window's UI flags and orientation before going immersive, so that
                    // onHideCustomView can restore them exactly.
                    this.originalSystemUiVisibility = SpeedActivity.this.getWindow().getDecorView().getSystemUiVisibility();
                    this.originalOrientation = SpeedActivity.this.getRequestedOrientation();
                    this.customViewCallback = callback;
                    ((FrameLayout) SpeedActivity.this.getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    SpeedActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
                }

                // Reverses onShowCustomView: removes the view, restores the saved flags and
                // orientation, then tells the WebView the view is gone.
                public void onHideCustomView() {
                    ((FrameLayout) SpeedActivity.this.getWindow().getDecorView()).removeView(this.customView);
                    this.customView = null;
                    SpeedActivity.this.getWindow().getDecorView().setSystemUiVisibility(this.originalSystemUiVisibility);
                    SpeedActivity.this.setRequestedOrientation(this.originalOrientation);
                    this.customViewCallback.onCustomViewHidden();
                    this.customViewCallback = null;
                }

                // Uses a Pictures subfolder named after app_uri when external storage is mounted,
                // else the app cache directory. A time of 123456789 ms names the file
                // "IMG_123456789.jpg".
                private File createImageFile() {
                    File storageDir;
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), SpeedActivity.this.activityContext.getString(R.string.app_uri));
                    } else {
                        storageDir = SpeedActivity.this.activityContext.getCacheDir();
                    }
                    if (!storageDir.exists()) {
                        storageDir.mkdirs();
                    }
                    return new File(storageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
                }

                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // Any earlier pending prompt is dropped first, so only the latest origin gets
                    // answered.
                    SpeedActivity.this.pendingGeoOrigin = null;
                    SpeedActivity.this.pendingGeoCallback = null;
                    if (ContextCompat.checkSelfPermission(SpeedActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        SpeedActivity.this.pendingGeoOrigin = origin;
                        SpeedActivity.this.pendingGeoCallback = callback;
                        // Code 990 is answered in onRequestPermissionsResult. Both branches pass
                        // retain=true, so the WebView remembers the decision for that origin.
                        ActivityCompat.requestPermissions(SpeedActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 990);
                    } else {
                        callback.invoke(origin, true, true);
                    }
                }
            });
        }
        // Analytics run only when a tracking ID is stored; one screen view named after currentUrl
        // is sent per creation.
        String analytics = this.prefs.getString("ua");
        if (!analytics.equals("")) {
            GoogleAnalytics gAnalytics = GoogleAnalytics.getInstance(this);
            // Queued hits are dispatched every 1800 seconds.
            gAnalytics.setLocalDispatchPeriod(1800);
            Tracker tracker = gAnalytics.newTracker(analytics);
            tracker.a(true);
            tracker.setScreenName(this.currentUrl);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // First-launch push prompt. It needs working Play services and a stored project ID, and
        // appears at most once.
        String senderId = this.prefs.getString("projectid");
        Log.e("snder_id", senderId);
        Log.e("pushasked", SpeedActivity.this.prefs.getString("pushasked"));
        if (!SpeedActivity.this.prefs.getString("pushasked").equals("true")) {
            if (this.isPlayServicesAvailable() && !senderId.equals("")) {
                // The flag is saved before the dialog shows, so dismissing it without an answer
                // still prevents it from appearing again.
                this.prefs.put("pushasked", "true");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                // set positive button: Yes message
                alertDialogBuilder.setPositiveButton(getString(R.string.pushy), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        GoogleCloudMessaging messaging = GoogleCloudMessaging.getInstance(SpeedActivity.this.getApplicationContext());
                        String senderId = SpeedActivity.this.prefs.getString("projectid");
                        new PushRegisterTask(SpeedActivity.this.prefs.getString("mainUrl") + SpeedActivity.this.getString(R.string.api_url_register), senderId, SpeedActivity.this.getApplicationContext(), messaging, true).execute();
                        SpeedActivity.this.prefs.put("pushenabled", 1);
                    }
                });

                // set negative button: No message
                alertDialogBuilder.setNegativeButton(getString(R.string.pushn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new UserIdPoster(SpeedActivity.this.prefs.getString("mainUrl") + SpeedActivity.this.getString(R.string.api_url_unregister), SpeedActivity.this.getApplicationContext()).execute();
                        new DeviceIdPoster(SpeedActivity.this.prefs.getString("mainUrl") + SpeedActivity.this.getString(R.string.api_url_fakeregister), SpeedActivity.this.getApplicationContext()).execute();
                        SpeedActivity.this.prefs.put("pushenabled", 0);
                    }
                });

                // set dialog message
                alertDialogBuilder.setTitle(getString(R.string.pusht));
                alertDialogBuilder.show();
            }
        }
    }

    /**
     * Replaces the stored intent so that later getIntent calls see it. A permalink reloads the
     * existing WebView with the same headers as the first load, and an intent without one changes
     * nothing on screen.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getStringExtra("permalink") != null && this.webView != null) {
            this.currentUrl = intent.getStringExtra("permalink");
            Map<String, String> extraHeaders = new HashMap<>();
            if (getString(R.string.site).equals("")) {
                extraHeaders.put("X-WPAPPNINJA-DEMO", "1");
            }
            extraHeaders.put("X-WPAPPNINJA", "1");
            extraHeaders.put("X-WPAPPNINJA-ID", Settings.Secure.getString(currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID));
            this.webView.loadUrl(this.currentUrl, extraHeaders);
        }
    }

    public void onPause() {
        super.onPause();
        if (this.webView != null) {
            // Pauses the WebView's pausable processing while the activity is not in the
            // foreground; onResume restarts it.
            this.webView.onPause();
        }
    }

    /**
     * The code numbers match the requests made above: 990 for location, 1 for storage, 2 for
     * camera and 3 for both. Each media code shows its own Snackbar outcome.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 990) {
            // An empty result array, as after a cancelled request, is treated as a denial and the
            // page is refused location.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (this.pendingGeoCallback != null) {
                    this.pendingGeoCallback.invoke(this.pendingGeoOrigin, false, false);
                }
            } else if (this.pendingGeoCallback != null) {
                this.pendingGeoCallback.invoke(this.pendingGeoOrigin, true, true);
            }
        }
        if (requestCode == 1) {
            // Code 1 asked for storage alone, so exactly one granted entry is needed. On success a
            // file URL is downloaded; otherwise the user is told they can now send files.
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(this.rootView, getString(R.string.permission_denied), Snackbar.LENGTH_SHORT).show();
            } else if (this.isFileDownload) {
                // The file name is the text after the last '/', so ".../img/photo.png" is saved as
                // "photo.png" in the public Downloads folder.
                String fileName = this.currentUrl.substring(this.currentUrl.lastIndexOf('/') + 1);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(this.currentUrl));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
                Snackbar.make(this.rootView, getString(R.string.image_saved), Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(this.rootView, getString(R.string.youcansend), Snackbar.LENGTH_SHORT).show();
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (requestCode == 2) {
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(this.rootView, getString(R.string.permission_denied), Snackbar.LENGTH_SHORT).show();
            } else if (this.isFileDownload) {
                String fileName = this.currentUrl.substring(this.currentUrl.lastIndexOf('/') + 1);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(this.currentUrl));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
                Snackbar.make(this.rootView, getString(R.string.image_saved), Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(this.rootView, getString(R.string.youcansend), Snackbar.LENGTH_SHORT).show();
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (requestCode == 3) {
            // Code 3 asked for storage and camera together, so both of two entries must be
            // granted.
            if (grantResults.length != 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(this.rootView, getString(R.string.permission_denied), Snackbar.LENGTH_SHORT).show();
            } else if (this.isFileDownload) {
                String fileName = this.currentUrl.substring(this.currentUrl.lastIndexOf('/') + 1);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(this.currentUrl));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
                Snackbar.make(this.rootView, getString(R.string.image_saved), Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(this.rootView, getString(R.string.youcansend), Snackbar.LENGTH_SHORT).show();
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onResume() {
        super.onResume();
        if (this.webView != null) {
            this.webView.onResume();
        }
    }

}
