/*
 * Shows one web page, either a form built from the stored main URL plus theme and night-mode
 * parameters or a permalink passed in the Intent, inside a WebView under a themed toolbar.
 * onCreate picks the theme colours and sets the theme before setContentView, loads optional
 * interstitial ads and analytics, then configures the WebView and its two clients. The chrome
 * client starts the file chooser or camera, and onActivityResult hands the chosen Uri back. It
 * also asks for location, which onRequestPermissionsResult settles. Links ending in an image or
 * PDF suffix set isFileLink, which adds a download menu item served by DownloadManager.
 */
package agency.aic.wpapp;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import appa19agencysfr.wpapp.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizDelegate;
import com.purplebrain.adbuddiz.sdk.AdBuddizError;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * An Activity that hosts one WebView page, with file upload, geolocation prompts and downloading
 * of direct file links.
 */
public class FormActivity extends AppCompatActivity {


    /**
     * Set to this in onCreate and used by the chrome client for permission checks and for string
     * and cache-dir lookups.
     */
    private Context context;
    private InterstitialAd interstitialAd;


    /**
     * A "file:"-prefixed path of the last image file created for a camera capture, used as the
     * upload result when the camera returns no data.
     */
    private String cameraPhotoPath;

    /**
     * hostActivity, activity and context all end up referring to this same instance; hostActivity
     * is set first, so the network check and the premium theme branch can use it before the other
     * two are set.
     */
    private Activity hostActivity;
    private AppPrefs prefs;
    /**
     * Returned to uploadMessage on pre-21 devices when a picker reports success without an Intent;
     * nothing in this class assigns it, so that result is null.
     */
    private Uri defaultUri = null;
    /**
     * Pending single-Uri upload callback for the pre-21 path; it is cleared after one reply.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending upload callback from onShowFileChooser; it is answered exactly once, in
     * onActivityResult or with null when a newer chooser replaces it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Geolocation request waiting on the runtime permission dialog, paired with geoOrigin and
     * settled under request code 990.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    /**
     * Hex colour strings such as "#0077c2" chosen by the theme switch and later passed to
     * Color.parseColor, so they must keep their leading '#'.
     */
    private String statusBarColor;
    private String toolbarColor;

    /**
     * The page actually loaded, which is either the permalink extra or the built form URL; the
     * title, download file name and suffix check all read it.
     */
    private String url;
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * True when url ends in one of the image or PDF suffixes; it enables zoom, the download menu
     * and downloading after a permission grant.
     */
    private boolean isFileLink = false;

    private View mainLayout;

    private Activity activity;

    /**
     * A network that is still connecting counts as available; with no active network
     * getActiveNetworkInfo returns null and the result is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) hostActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Permission request codes; they live apart from the activity-result code 1 used for the file
     * chooser, because the two arrive through different callbacks.
     */
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 1;

    private static final int PERMISSION_REQUEST_CAMERA = 2;

    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_AND_CAMERA = 3;

    /**
     * The rationale flag is true only after the user has denied a permission before, so a first
     * call falls through to the last branch and asks for storage and camera together with code 3.
     */
    private void requestMediaPermissions() {
        // Storage is checked first, so when both were denied the Snackbar asks again for storage
        // alone; the camera gets its own round on a later call.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // The indefinite Snackbar stays until the user taps OK, and only that tap sends the
            // permission request.
            Snackbar.make(mainLayout, getString(R.string.media_required),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSION_REQUEST_EXTERNAL_STORAGE);
                        }
                    })
                    .show();


        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.CAMERA)) {

            Snackbar.make(mainLayout, getString(R.string.media_required),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.CAMERA},
                                    PERMISSION_REQUEST_CAMERA);
                        }
                    })
                    .show();

        } else {


            // Both permissions are requested in one dialog, so the result handler expects exactly
            // two grant results.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    PERMISSION_REQUEST_EXTERNAL_STORAGE_AND_CAMERA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Pre-21 path: a cancelled or failed pick returns null, and success with no Intent returns
        // defaultUri; the callback is cleared so that it cannot be answered twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 1) {
                if (uploadMessage == null) return;
                Uri result;
                try {
                    result = resultCode != RESULT_OK ? null : intent == null ? defaultUri : intent.getData();
                } catch (Exception e) {
                    result = null;
                }
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Results for other request codes, or with no upload pending, go to the superclass so
            // that other components still get their results.
            if (requestCode != 1 || filePathCallback == null) {

                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }

            Uri[] results = null;
            // The result stays null unless the resultCode is OK, which tells the WebView that the
            // user chose nothing.
            if (resultCode == Activity.RESULT_OK) {
                // A camera capture that wrote to the EXTRA_OUTPUT file often returns a null
                // Intent, so the saved cameraPhotoPath becomes the single result.
                if (intent == null) {

                    if (cameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(cameraPhotoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
                // Falls back to the camera file when the Intent carried no data string;
                // cameraPhotoPath is set whenever a capture file was prepared, even if the user
                // then picked something else.
                if (results == null && cameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(cameraPhotoPath)};
                }
            }
            // Always answering and nulling the callback lets the next onShowFileChooser start
            // clean.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the counter "nb" in the private "NB_NOTIF" preferences to 0 every time this screen
        // opens, before the ShortcutBadger call.
        SharedPreferences compteurNotification = getSharedPreferences("NB_NOTIF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editeur = compteurNotification.edit();
        editeur.putInt("nb", 0);
        editeur.apply();

        ShortcutBadger.removeCount(this);
        hostActivity = this;
        this.prefs = new AppPrefs(this);
        // The stored theme name selects fixed toolbar, status bar and accent colours plus a day or
        // night style; NIGHTMODE 0 means day and any other value means night.
        String vtheme = prefs.getString("theme");
        int NIGHTMODE = prefs.getInt("NIGHTMODE");
        String colorAccent;

        // setTheme has to run before setContentView, which is why all of this comes ahead of the
        // layout inflation further down.
        switch (vtheme) {
            case "blue":
                toolbarColor = "#03A9F4";
                statusBarColor = "#0077c2";
                colorAccent = "#FF5252";
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy_Blue);
                } else {
                    setTheme(R.style.AppTheme_night_Blue);
                }
                break;

            case "rouge":
                toolbarColor = "#F44336";
                statusBarColor = "#c21104";
                colorAccent = "#8BC34A";
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy_Rouge);
                } else {
                    setTheme(R.style.AppTheme_night_Rouge);
                }
                break;
            case "orangeblue":
                toolbarColor = "#ff9800";
                statusBarColor = "#cd6600";
                colorAccent = "#536dfe";
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy_Orangeblue);
                } else {
                    setTheme(R.style.AppTheme_night_Orangeblue);
                }
                break;
            case "redblack":
                toolbarColor = "#f44336";
                statusBarColor = "#c21104";
                colorAccent = "#000000";
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy_Redblack);
                } else {
                    setTheme(R.style.AppTheme_night_Redblack);
                }
                break;
            case "blueyellow":
                toolbarColor = "#2196f3";
                statusBarColor = "#0064c1";
                colorAccent = "#ffeb3b";
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy_Blueyellow);
                } else {
                    setTheme(R.style.AppTheme_night_Blueyellow);
                }
                break;
            case "vert":
                toolbarColor = "#4CAF50";
                statusBarColor = "#1a7d1e";
                colorAccent = "#A62A54";
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy_Vert);
                } else {
                    setTheme(R.style.AppTheme_night_Vert);
                }
                break;
            case "lime":
                toolbarColor = "#cddc39";
                statusBarColor = "#9baa07";
                colorAccent = "#ff4081";
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy_Lime);
                } else {
                    setTheme(R.style.AppTheme_night_Lime);
                }
                break;
            case "grisrouge":
                toolbarColor = "#607D8B";
                statusBarColor = "#2e4b59";
                colorAccent = "#ea5758";
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy_Grisrouge);
                } else {
                    setTheme(R.style.AppTheme_night_Grisrouge);
                }
                break;
            case "black":
                toolbarColor = "#818286";
                statusBarColor = "#4f5054";
                colorAccent = "#000000";
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy_Black);
                } else {
                    setTheme(R.style.AppTheme_night_Black);
                }
                break;
            // Premium colours come from preferences as bare hex digits, and the '#' is prepended
            // so that Color.parseColor accepts them.
            case "premium":

                AppPrefs prefs = new AppPrefs(hostActivity);


                toolbarColor = "#" + prefs.getString("theme_primary");
                statusBarColor = "#" + prefs.getString("theme_status");
                colorAccent = "#" + prefs.getString("theme_accent");

                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy_Premium);
                } else {
                    setTheme(R.style.AppTheme_night_Premium);
                }
                break;
            // Unknown or unset theme names end up here with the default blue toolbar and dark grey
            // status bar.
            default:
                toolbarColor = "#03A9F4";
                statusBarColor = "#333333";
                colorAccent = "#0099ff";
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy);
                } else {
                    setTheme(R.style.AppTheme_night);
                }
        }

        final Intent i = getIntent();
        String preloadUrl = "";
        String preloadTitre = "";


        // The "ID" extra becomes preloadUrl, which is only used as the fallback for the title
        // segment of the form URL.
        if (i.getStringExtra("ID") != null) {
            preloadUrl = i.getStringExtra("ID");

        }

        // The "preloadTitre" extra, or failing that the ID, becomes the path segment placed before
        // "/" in the built form URL.
        if (i.getStringExtra("preloadTitre") != null) {
            preloadTitre = i.getStringExtra("preloadTitre");
        } else {
            preloadTitre = preloadUrl;
        }


        // Ads load only when the Intent carries an "isIntent" extra and the matching ad key is
        // stored as a non-empty preference.
        if (i.getStringExtra("isIntent") != null) {

            // AdBuddiz runs only when a publisher key is stored; the delegate is registered before
            // the SDK calls on hostActivity.
            if (!prefs.getString("adbuddiz").equals("")) {


                AdBuddiz.setPublisherKey(prefs.getString("adbuddiz"));
                AdBuddiz.setDelegate(new AdBuddizDelegate() {

                    @Override
                    public void didCacheAd() {

                    }

                    @Override
                    public void didFailToShowAd(AdBuddizError error) {

                    }


                    @Override
                    public void didShowAd() {

                    }


                    @Override
                    public void didClick() {

                    }

                    @Override
                    public void didHideAd() {

                    }

                });
                AdBuddiz.cacheAds(hostActivity);
                AdBuddiz.showAd(hostActivity);
            }

            if (!prefs.getString("admob_splash").equals("")) {


                // The AdMob interstitial is created with the stored unit id; the listener shows it
                // from its overridden callback, once the ad reports it is loaded.
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(prefs.getString("admob_splash"));

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {

                    }

                    @Override
                    public void onAdClosed() {

                    }
                });


                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }

        }

        setContentView(R.layout.form);
        mainLayout = findViewById(R.id.main_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Status bar colouring needs API 21; translucency is cleared so that the solid colour
        // shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.parseColor(statusBarColor));
        }
        // Light status bar icons need API 23 and are turned on by the "lightstatus" preference
        // value "1".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if ((prefs.getString("lightstatus").equals("1"))) {

                View decor = getWindow().getDecorView();
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        if (toolbar != null) {
            toolbar.setBackgroundColor(Color.parseColor(toolbarColor));
            toolbar.setVisibility(View.VISIBLE);
            // The alpha is forced to full opacity here and again in onResume, so the toolbar
            // background is always opaque.
            toolbar.getBackground().setAlpha(255);

            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {

                getSupportActionBar().setTitle("");
                // The home button becomes a close icon, tinted dark grey on light status bars and
                // white otherwise; onOptionsItemSelected finishes the screen when it is tapped.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                Drawable closeIcon = getResources().getDrawable(R.drawable.closemenu);
                if ((prefs.getString("lightstatus").equals("1"))) {
                    closeIcon.setColorFilter(Color.parseColor("#333333"), PorterDuff.Mode.SRC_ATOP);
                    toolbar.setTitleTextColor(Color.parseColor("#333333"));
                } else {
                    closeIcon.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
                }
                getSupportActionBar().setHomeAsUpIndicator(closeIcon);


            }
        }

        activity = this;
        context = this;

        this.prefs = new AppPrefs(this);
        // The accent as a query fragment, for example "#FF5252" becomes "&c=FF5252".
        String colorParam = "&c=" + colorAccent.substring(1);
        String nightParam = "";

        // Night mode adds "&night", so the blue night theme yields a tail of "/&c=FF5252&night"
        // after the title segment.
        if (new AppPrefs(this).getInt("NIGHTMODE") == 1) {
            nightParam = "&night";
        }

        // A permalink extra replaces the built form URL, and its title is provisionally the text
        // after the last '/'; when there is none, lastIndexOf returns -1 and the whole URL is used.
        if (i.getStringExtra("permalink") != null) {
            url = i.getStringExtra("permalink");
            getSupportActionBar().setTitle(url.substring(url.lastIndexOf('/') + 1));
        } else {

            url = new AppPrefs(this).getString("mainUrl") + getString(R.string.api_url_form) + preloadTitre + "/" + colorParam + nightParam;
        }

        // Checks the last four characters, so "jpeg" without a dot also matches names such as
        // "photo.jpeg".
        String urlSub = url.substring(url.length() - 4);
        if (urlSub.equals(".png") || urlSub.equals(".jpg") || urlSub.equals("jpeg") || urlSub.equals(".gif") || urlSub.equals(".bmp") || urlSub.equals(".pdf")) {

            isFileLink = true;

        }
        Log.e("url", url);
        webView = (WebView) findViewById(R.id.webview);
        if (webView != null) {

            Log.e("webview", "not null");
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            progressBar = (ProgressBar) findViewById(R.id.progressbar);

            // File links get zoom controls and a wide, fitted viewport so that a whole image or
            // document fits the screen.
            if (isFileLink) {

                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);

            }
            if (this.getSupportActionBar() != null) {
            }
            webView.setWebViewClient(new WebViewClient() {

                // Replaces the toolbar title with the page's own title once loading finishes.
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (getSupportActionBar() != null) {

                        Log.e("view title", view.getTitle());
                        getSupportActionBar().setTitle(view.getTitle());

                    }

                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap icon) {
                    if (getSupportActionBar() != null) {
                        Log.e("support", "not null");

                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.e("error", url);
                    // Data URLs stay inside the WebView; returning false lets it load them
                    // normally.
                    if (url.startsWith("data:")) {
                        return false;
                    } else {

                        // With "all_link_browser" set to "1", http and https links load in this
                        // WebView with the extra headers, and every other link is handed to an
                        // external app through ACTION_VIEW.
                        if (new AppPrefs(activity).getString("all_link_browser").equals("1") && url.startsWith("http")) {

                            Map<String, String> noCacheHeaders = new HashMap<>();

                            // The demo header is added only when the site string resource is
                            // empty; the other header is always sent.
                            if (getString(R.string.site).equals("")) {
                                noCacheHeaders.put("X-WPAPPNINJA-DEMO", "1");
                            }

                            noCacheHeaders.put("X-WPAPPNINJA", "1");

                            view.loadUrl(url, noCacheHeaders);
                        } else {

                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        }

                        // Returning true stops the WebView from loading the URL itself, since it
                        // was already loaded or sent elsewhere.
                        return true;
                    }
                }
            });

            // Cache settings are applied before loadUrl, so the first load already uses them.
            String cacheDirPath = getApplicationContext().getCacheDir().getAbsolutePath();
            webView.getSettings().setAppCachePath(cacheDirPath);
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);


            // Offline, the cache mode switches to LOAD_CACHE_ELSE_NETWORK, so pages cached earlier
            // can still show.
            if (!isNetworkAvailable()) { // loading offline
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }

            // PDFs are shown through the Google Drive viewer with the original URL encoded as its
            // url parameter; a URL that is already a viewer link is loaded unchanged to avoid
            // wrapping it twice.
            if (urlSub.equals(".pdf")) {
                if (!url.startsWith("https://drive.google.com/viewerng/viewer")) {

                    String encodeUrl = null;
                    try {
                        // UTF-8 is a charset every Java platform must support, so this catch is
                        // not expected to run.
                        encodeUrl = URLEncoder.encode(url, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.e("Load url", "ok");
                    webView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + encodeUrl);
                } else {
                    webView.loadUrl(url);
                }
            } else {
                webView.loadUrl(url);
            }


            webView.setWebChromeClient(new WebChromeClient() {

                // Builds a uniquely named capture target, "IMG_" plus the current millis and
                // ".jpg", in an app-named folder under public Pictures, or in the cache dir when
                // external storage is not mounted.
                private File createImageFile() {
                    File imageStorageDir;
                    String state = Environment.getExternalStorageState();
                    if (state.equals(Environment.MEDIA_MOUNTED)) {
                        imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_uri));
                    } else {
                        imageStorageDir = context.getCacheDir();
                    }
                    if (!imageStorageDir.exists()) {
                        imageStorageDir.mkdirs();
                    }
                    return new File(imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
                }


                @Override
                public void onProgressChanged(WebView view, int progress) {

                    // Hides the page and shows the spinner only on the first partial update,
                    // because the visibility check skips updates once the bar is already showing.
                    if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                        webView.setVisibility(WebView.GONE);
                        progressBar.setVisibility(ProgressBar.VISIBLE);
                    }
                    // At 100 percent the spinner and page swap back, so the page appears only when
                    // fully loaded.
                    if (progress == 100) {
                        progressBar.setVisibility(ProgressBar.GONE);
                        webView.setVisibility(WebView.VISIBLE);
                        Log.e("webview", "visible");
                    }
                }

                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // Any earlier pending prompt is dropped first, so only the latest origin gets
                    // an answer from the permission result.
                    geoOrigin = null;
                    geoCallback = null;
                    // Without fine location the origin and callback are held, and the request with
                    // code 990 is finished in onRequestPermissionsResult; with the permission, the
                    // origin is allowed and the choice retained.
                    if (ContextCompat.checkSelfPermission(FormActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        geoOrigin = origin;
                        geoCallback = callback;
                        ActivityCompat.requestPermissions(FormActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 990);
                    } else {
                        callback.invoke(origin, true, true);
                    }
                }

                //INPUT FILE
                @Override
                public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> fc, WebChromeClient.FileChooserParams fileChooserParams) {


                    // Returning false tells the WebView that no chooser was opened, which is what
                    // happens when permissions are still missing.
                    boolean canOpen = false;


                    // Both storage and camera must already be granted; otherwise
                    // requestMediaPermissions asks for them and the user has to tap the file input
                    // again.
                    if (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context,
                            Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {

                        // A still-pending callback gets null before it is replaced, since the
                        // WebView expects every callback to be answered.
                        if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(null);
                        }
                        filePathCallback = fc;

                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera option is offered only if some app handles image capture; its
                        // output is the file from createImageFile, recorded in cameraPhotoPath for
                        // onActivityResult.
                        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                            File photoFile = createImageFile();
                            takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                            if (photoFile != null) {
                                cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            } else {
                                takePictureIntent = null;
                            }
                        }
                        // The chooser's main intent picks any openable content type, and the
                        // camera capture is added as an extra initial choice.
                        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        contentSelectionIntent.setType("*/*");
                        Intent[] intentArray;
                        if (takePictureIntent != null) {
                            intentArray = new Intent[]{takePictureIntent};
                        } else {
                            intentArray = new Intent[0];
                        }
                        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                        chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.image_chooser));
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                        // Request code 1 is the code that onActivityResult matches to route the
                        // result to filePathCallback.
                        startActivityForResult(chooserIntent, 1);
                        canOpen = true;
                    } else {

                        requestMediaPermissions();
                    }
                    return canOpen;
                }

            });
        }

        // Analytics starts only when a tracking id is stored under "ua"; hits are dispatched
        // locally every 1800 seconds, and a screen view is sent at once.
        String ua = prefs.getString("ua");
        if (!ua.equals("")) {


            GoogleAnalytics mGaInstance = GoogleAnalytics.getInstance(this);
            mGaInstance.setLocalDispatchPeriod(1800);
            Tracker mtracker = mGaInstance.newTracker(ua);
            mtracker.a(true);
            mtracker.setScreenName("");
            mtracker.send(new HitBuilders.ScreenViewBuilder().build());


        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The download item is added only for file links; its icon is tinted white on dark status
        // bars and dark grey on light ones.
        if (isFileLink) {
            getMenuInflater().inflate(R.menu.download, menu);
            if (!(prefs.getString("lightstatus").equals("1"))) {
                menu.getItem(0).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            } else {
                menu.getItem(0).getIcon().setColorFilter(Color.parseColor("#333333"), PorterDuff.Mode.SRC_ATOP);
            }
        }
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnedValue;
        switch (item.getItemId()) {
            case R.id.download:


                // The saved name is the text of url after the last '/', and the file goes into the
                // public Downloads directory.
                String fileName = url.substring(url.lastIndexOf('/') + 1);


                // With storage granted the download is queued at once and a notification shows
                // when it completes; otherwise permissions are requested, and the grant path in
                // onRequestPermissionsResult queues the download instead.
                if (ContextCompat.checkSelfPermission(hostActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    downloadManager.enqueue(request);

                    Snackbar.make(mainLayout, getString(R.string.image_saved),
                            Snackbar.LENGTH_SHORT)
                            .show();

                } else {

                    requestMediaPermissions();
                }

                returnedValue = true;
                break;


            // The close icon finishes the screen with no exit animation.
            case android.R.id.home:

                finish();

                overridePendingTransition(0, 0);

                returnedValue = true;
                break;


            default:
                returnedValue = super.onOptionsItemSelected(item);
        }


        return returnedValue;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (webView != null) {
            // Pausing the WebView stops its timers and media while the screen is hidden, and
            // onResume undoes this.
            webView.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 990 settles the held geolocation prompt; an empty result, as when the dialog is
        // cancelled, counts as a denial, and nothing happens if no prompt is held.
        if (requestCode == 990) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                if (geoCallback != null) {
                    geoCallback.invoke(geoOrigin, true, true);
                }
            } else {
                if (geoCallback != null) {
                    geoCallback.invoke(geoOrigin, false, false);
                }
            }
        }
        // After a storage-only grant a file link is downloaded right away; on a form page a
        // Snackbar tells the user they can now send, since the file input must be tapped again.
        if (requestCode == PERMISSION_REQUEST_EXTERNAL_STORAGE) {

            // Received permission result for storage permission.

            // Check if the only required permission has been granted
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Storage permission has been granted

                if (isFileLink) {

                    String fileName = url.substring(url.lastIndexOf('/') + 1);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    downloadManager.enqueue(request);

                    Snackbar.make(mainLayout, getString(R.string.image_saved),
                            Snackbar.LENGTH_SHORT)
                            .show();

                } else {
                    Snackbar.make(mainLayout, getString(R.string.youcansend),
                            Snackbar.LENGTH_SHORT)
                            .show();
                }
            } else {
                // Storage permission was not granted
                Snackbar.make(mainLayout, getString(R.string.permission_denied),
                        Snackbar.LENGTH_SHORT)
                        .show();

            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // A camera-only grant takes the same actions as the storage case; the download for file
        // links also needs storage, which is shown as denied when it is missing.
        if (requestCode == PERMISSION_REQUEST_CAMERA) {

            // Received permission result for camera permission.

            // Check if the only required permission has been granted
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && (!isFileLink || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                // Camera permission has been granted

                if (isFileLink) {

                    String fileName = url.substring(url.lastIndexOf('/') + 1);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    downloadManager.enqueue(request);

                    Snackbar.make(mainLayout, getString(R.string.image_saved),
                            Snackbar.LENGTH_SHORT)
                            .show();

                } else {
                    Snackbar.make(mainLayout, getString(R.string.youcansend),
                            Snackbar.LENGTH_SHORT)
                            .show();
                }
            } else {
                // Camera permission was not granted
                Snackbar.make(mainLayout, getString(R.string.permission_denied),
                        Snackbar.LENGTH_SHORT)
                        .show();

            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The combined request succeeds only when exactly two results come back and both are
        // granted; any other outcome shows the denial message.
        if (requestCode == PERMISSION_REQUEST_EXTERNAL_STORAGE_AND_CAMERA) {

            // Received permission result for storage and camera permissions.

            // Check if both required permissions have been granted
            if (grantResults.length == 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED

                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                if (isFileLink) {

                    String fileName = url.substring(url.lastIndexOf('/') + 1);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    downloadManager.enqueue(request);

                    Snackbar.make(mainLayout, getString(R.string.image_saved),
                            Snackbar.LENGTH_SHORT)
                            .show();

                } else {
                    Snackbar.make(mainLayout, getString(R.string.youcansend),
                            Snackbar.LENGTH_SHORT)
                            .show();
                }
            } else {
                // Permissions were not granted
                Snackbar.make(mainLayout, getString(R.string.permission_denied),
                        Snackbar.LENGTH_SHORT)
                        .show();

            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar is shown again at full opacity whenever the screen comes back to the front.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.getBackground().setAlpha(255);
        }
        if (webView != null) {
            webView.onResume();
        }
    }

}
