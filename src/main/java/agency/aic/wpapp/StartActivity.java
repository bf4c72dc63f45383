/*
 * Decides on each launch whether the app already holds a site configuration and, if so, forwards
 * straight to a home screen; otherwise it settles the site base URL and downloads the
 * configuration first. The site URL comes from the build-time site resource, from deep-link
 * extras, from a built-in default, or from a dialog shown when a fetch returns nothing. onCreate
 * computes a list URL and title from the PAGE_ID extra, then either starts the home activity at
 * once or runs LoadConfigTask. LoadConfigTask fetches JSON through ConfigFetcher off the main
 * thread, writes every setting and the parallel menu arrays into AppPrefs, and then opens the home
 * screen, possibly after a splash ad. onCreate and the task share state through the fields and
 * AppPrefs; the stored menu titles and version are what later launches check to skip the fetch.
 */
package agency.aic.wpapp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import appa19agencysfr.wpapp.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizDelegate;
import com.purplebrain.adbuddiz.sdk.AdBuddizError;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher activity with no UI of its own beyond an optional splash layout; it always ends by
 * starting another activity, restarting itself, or showing the site-entry dialog.
 */
public class StartActivity extends AppCompatActivity {
    /**
     * Preference store read and written by both onCreate and LoadConfigTask; created first in
     * onCreate, so the task can rely on it.
     */
    private AppPrefs prefs;
    /**
     * Installed version name, compared with the stored "version" key to tell whether the saved
     * configuration belongs to this build; null if the package lookup fails.
     */
    private String versionName;
    /**
     * API URL of the list to open, built in onCreate from PAGE_ID and reused by onPostExecute when
     * no custom home page is configured.
     */
    private String listUrl = "";
    /**
     * Title passed to ListActivity with listUrl; onCreate sets it from PAGE_ID or the menu, and
     * the task may overwrite it.
     */
    private String pageTitle = "";
    /**
     * The activity itself, set in onCreate so the background task can build dialogs, tint the
     * window and resolve resources.
     */
    private Activity activity;
    /**
     * Splash interstitial, created inside the load branch of onCreate before LoadConfigTask
     * starts, so its listeners are only set on an existing object.
     */
    private InterstitialAd interstitialAd;

    /**
     * Returns a new array one longer than arr with element at the end; the input array is left
     * untouched, so callers must reassign the result. Example: [3, 5] with 7 gives [3, 5, 7], and
     * an empty array with 0 gives [0].
     */
    private static int[] appendInt(int[] arr, int element) {
        final int N = arr.length;
        arr = Arrays.copyOf(arr, N + 1);
        arr[N] = element;
        return arr;
    }


    /**
     * Same growth rule as appendInt for strings: copy to length N + 1 and store the element at
     * index N, e.g. ["Home"] with "News" gives ["Home", "News"].
     */
    private static String[] appendString(String[] arr, String element) {
        final int N = arr.length;
        arr = Arrays.copyOf(arr, N + 1);
        arr[N] = element;
        return arr;
    }

    // Load config file from backoffice
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate resets the notification badge, works out the site URL and whether to load,
        // applies the theme, and then either routes to the home screen at once or starts the
        // configuration fetch.
        super.onCreate(savedInstanceState);

        // Must come first: every later branch reads or writes preferences through it.
        prefs = new AppPrefs(this);



        // Init notifications count at 0
        SharedPreferences sharedPrefs = getSharedPreferences("NB_NOTIF", Context.MODE_PRIVATE);
        // The notification counter is reset to zero on every launch, and the launcher badge is
        // cleared to match.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("nb", 0);
        editor.apply();
        me.leolin.shortcutbadger.ShortcutBadger.removeCount(this);

        // The launch intent carries the optional extras read below: PAGE_ID, HOMETEST, load,
        // onapp, and the deep-link values baseurl, appname, primary, accent and status.
        Intent i = getIntent();

        try {
            // Read once here for the splash check; if the lookup throws, versionName stays null.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Check if app is already configured, if not display the white screen
        if ((prefs.getArraySize("MENU_TITLE") < 1 || !prefs.getString("version").equals(versionName)) && i.getIntExtra("PAGE_ID", -999) == -999) {
            String statusbarcolor = prefs.getString("theme_status");
            // An empty stored status colour falls back to black so that parseColor receives a full
            // hex value.
            if (statusbarcolor.equals(""))
                statusbarcolor = "000000";
            // Status bar colouring needs API 21; drawing system bar backgrounds must be enabled
            // and translucency cleared, otherwise setStatusBarColor has no visible effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().setStatusBarColor(Color.parseColor("#" + statusbarcolor));
            }
            // On API 23 and up, the stored lightstatus flag "1" switches the status bar icons to
            // the dark variant for light backgrounds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && prefs.getString("lightstatus").equals("1")) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            setContentView(R.layout.start);
        }

        // load decides whether the theme and routing block at the end of onCreate runs; when it
        // stays false the activity only stores values or restarts itself.
        boolean load = false;
        // A non-empty site resource means the build is tied to one site, and it takes priority
        // over deep links and the dialog.
        String site_buildkonfig = getString(R.string.site);
        String site_mainurl = prefs.getString("mainUrl");

       // Seeds the app name from resources only when none is stored, so a name already saved from
       // config or a deep link survives.
       if (prefs.getString("app_name_").equals(""))
            prefs.put("app_name_", getString(R.string.app_name));

        // If site_mainurl already defined and not loading a specific article or page
        if (getString(R.string.site).equals("") && i.getIntExtra("PAGE_ID", -9999) == -9999)
            load = i.getBooleanExtra("load", false);
        else
            load = true;

        boolean onapp = false;
        // onapp defaults to false when the extra is absent.
        if (i.hasExtra("onapp"))
            onapp = i.getBooleanExtra("onapp", false);

        Log.e("onapp",String.valueOf(onapp));
        // Entered when no site URL is stored yet or when loading was not requested; this is where
        // the base URL gets chosen.
        if (site_mainurl.equals("") || !load) {
            // If baseurl is provided as extra through deeplink, open it
            prefs.put("app_name_", getString(R.string.app_name));
            if (site_buildkonfig.equals("")) {
                // A baseurl extra means the app was opened with a site to preview; fromBaseUrl
                // then makes onPostExecute blank out every ad setting.
                if (i.getStringExtra("baseurl") != null) {
                    fromBaseUrl = true;

                    String baseurl_ = i.getStringExtra("baseurl");
                    String appname = i.getStringExtra("appname");
                    String appetizeprimary = i.getStringExtra("primary");
                    // The deep-link colours are stored even when null; onPostExecute checks
                    // appetize_primary for emptiness to decide on ads.
                    prefs.put("appetize_primary", appetizeprimary);
                    String appetizeaccent = i.getStringExtra("accent");
                    prefs.put("appetize_accent", appetizeaccent);
                    String appetizestatus = i.getStringExtra("status");
                    prefs.put("appetize_status", appetizestatus);
                    if (appname != null && !appname.equals(""))
                        prefs.put("app_name_", appname);

                    if (baseurl_.length() > 0 && (baseurl_.charAt(baseurl_.length() - 1) != '/')) {
                        baseurl_ += "/";
                    }

                    // Both keys get the value: mainUrl is used to build requests, mainUrl_visuel
                    // is what the site-entry dialog pre-fills.
                    prefs.put("mainUrl", baseurl_);
                    prefs.put("mainUrl_visuel", baseurl_);

                    // Restarts the activity in a fresh task with load=true, so the next onCreate
                    // skips this branch because mainUrl is now set and load is true.
                    Intent ii = getIntent();
                    ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    ii.putExtra("load", true);
                    finish();
                    startActivity(ii);

                } else {
                    // With no deep link, a build that was not launched with onapp gets the
                    // built-in default site; with onapp the stored URL is left as it is. Both
                    // paths turn load on.
                    if (!onapp) {
                        Log.e("wpappninja", "true");

                        prefs.put("mainUrl", "https://wpmobile.app/");
                        prefs.put("mainUrl_visuel", "https://wpmobile.app/");
                        load = true;
                    } else {
                        load = true;
                    }
                }
            } else {
                // A fixed build stores its own site as the base URL, replacing anything saved
                // before.
                prefs.put("mainUrl", getString(R.string.site));
            }

        }

        // Stored before the task can run, because LoadConfigTask reads activity from a
        // background-created context.
        activity = this;
        String url;

        // Theme selection must happen before the next activity is built from this one; each named
        // theme has a day and a night style.
        if (load) {
            String thistheme = prefs.getString("theme");
            // NIGHTMODE 0 selects the day style and any other value the night style, e.g. theme
            // "vert" with NIGHTMODE 1 gives AppTheme_night_Vert.
            int nightmode = prefs.getIntPref("NIGHTMODE");

            switch (thistheme) {
                case "black":
                    if (nightmode == 0)
                        setTheme(R.style.AppTheme_dayy_Black);
                    else
                        setTheme(R.style.AppTheme_night_Black);
                    break;
                case "grisrouge":
                    if (nightmode == 0)
                        setTheme(R.style.AppTheme_dayy_Grisrouge);
                    else
                        setTheme(R.style.AppTheme_night_Grisrouge);
                    break;

                case "blueyellow":
                    if (nightmode == 0)
                        setTheme(R.style.AppTheme_dayy_Blueyellow);
                    else
                        setTheme(R.style.AppTheme_night_Blueyellow);
                    break;
                case "vert":
                    if (nightmode == 0)
                        setTheme(R.style.AppTheme_dayy_Vert);
                    else
                        setTheme(R.style.AppTheme_night_Vert);
                    break;
                case "rouge":
                    if (nightmode == 0)
                        setTheme(R.style.AppTheme_dayy_Rouge);
                    else
                        setTheme(R.style.AppTheme_night_Rouge);
                    break;
                case "redblack":
                    if (nightmode == 0)
                        setTheme(R.style.AppTheme_dayy_Redblack);
                    else
                        setTheme(R.style.AppTheme_night_Redblack);
                    break;
                case "lime":
                    if (nightmode == 0)
                        setTheme(R.style.AppTheme_dayy_Lime);
                    else
                        setTheme(R.style.AppTheme_night_Lime);
                    break;
                case "orangeblue":
                    if (nightmode == 0)
                        setTheme(R.style.AppTheme_dayy_Orangeblue);
                    else
                        setTheme(R.style.AppTheme_night_Orangeblue);
                    break;
                case "blue":
                    if (nightmode == 0)
                        setTheme(R.style.AppTheme_dayy_Blue);
                    else
                        setTheme(R.style.AppTheme_night_Blue);
                    break;

                case "premium":
                    if (nightmode == 0)
                        setTheme(R.style.AppTheme_dayy_Premium);
                    else
                        setTheme(R.style.AppTheme_night_Premium);
                    break;

                // Unknown or empty theme names fall back to the plain day or night theme.
                default:
                    if (nightmode == 0)
                        setTheme(R.style.AppTheme_dayy);
                    else
                        setTheme(R.style.AppTheme_night);
                    break;
            }

            {
                // Created here, before either the immediate forward or the fetch, so the task's ad
                // code always has an instance to configure.
                interstitialAd = new InterstitialAd(this);
                // PAGE_ID and HOMETEST both default to 0; only when both are 0 (absent or passed
                // as 0) is the stored custom home page honoured.
                int itemId = i.getIntExtra("PAGE_ID", 0);
                int ishome = i.getIntExtra("HOMETEST", 0);
                boolean pageAsHome = false;
                if (itemId == 0 && ishome == 0)
                    pageAsHome = true;

                // currentitem starts as the raw PAGE_ID and is overwritten below: -99 for the
                // recent list, or the menu index when a category entry matches.
                prefs.put("currentitem", itemId);

                // Special PAGE_ID values: -2 recent posts minus the stored excluded categories, -1
                // favourites using the stored FAVORIS list, 0 all recent posts, and any other
                // value a category id.
                if (itemId == -2) {
                    listUrl = prefs.getString("mainUrl") + getString(R.string.api_url_custom) + "!00000!" + prefs.getString("EXCLUDE_CAT") + "/";
                    pageTitle = getString(R.string.recent);

                } else if (itemId == -1) {
                    listUrl = prefs.getString("mainUrl") + getString(R.string.api_url_fav) + prefs.getString("FAVORIS") + "/";
                    pageTitle = getString(R.string.favorites);

                } else if (itemId == 0) {
                    prefs.put("currentitem", -99);
                    listUrl = prefs.getString("mainUrl") + getString(R.string.api_url_recent) + "/";
                    pageTitle = getString(R.string.arecent);
                } else {
                    // A category id such as 12 gives mainUrl + bycat path + "12/".
                    listUrl = prefs.getString("mainUrl") + getString(R.string.api_url_bycat) + itemId + "/";
                    String[] ArrayMenuTi = prefs.getStringArray("MENU_TITLE");
                    String[] ArrayMenuType = prefs.getStringArray("MENU_TYPE");
                    int[] ArrayMenuId = prefs.getIntArray("MENU_ID");

                    // The three menu arrays are written together by onPostExecute with equal
                    // lengths, so one index addresses the same entry in each; with no break the
                    // last matching "cat" entry supplies the title and index.
                    for (int aj = 0; aj < ArrayMenuId.length; aj++) {
                        if (ArrayMenuId[aj] == itemId && ArrayMenuType[aj].equals("cat")) {
                            pageTitle = ArrayMenuTi[aj];
                            prefs.put("currentitem", aj);
                        }
                    }

                }

                PackageInfo pinfo;
                try {
                    // Reads the version again for the routing check; a failed lookup leaves
                    // versionName null.
                    pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e1) {
                    pinfo = null;
                    e1.printStackTrace();
                }

                versionName = pinfo != null ? pinfo.versionName : null;
                // Same test as the splash check, inverted: a configured app matching this version,
                // or any PAGE_ID extra, forwards at once without fetching.
                if ((prefs.getArraySize("MENU_TITLE") >= 1 && prefs.getString("version").equals(versionName)) || i.getIntExtra("PAGE_ID", -999) != -999) {
                    /*
                     * prefs file is already configured
                     */

                    //vos pages en home
                    Intent intento;
                    // Home choice: speed mode opens SpeedActivity with the stored home permalink;
                    // otherwise a stored home value containing "fav_true" opens favourites, one
                    // containing "cat_" opens that category, and any other value opens it as a
                    // page; with no stored home, the list computed above is used.
                    if (prefs.getString("speed").equals("1") && pageAsHome) {
                        intento = new Intent(this, SpeedActivity.class);
                        // NO_HISTORY keeps the forwarded screen out of the back stack once the
                        // user leaves it.
                        intento.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intento.putExtra("permalink", prefs.getString("pageAsHome"));
                    } else if (!prefs.getString("pageAsHome").equals("") && pageAsHome) {
                        if (prefs.getString("pageAsHome").contains("fav_true")) {
                            listUrl = prefs.getString("mainUrl") + getString(R.string.api_url_fav) + prefs.getString("FAVORIS") + "/";
                            pageTitle = getString(R.string.favorites);
                            intento = new Intent(this, ListActivity.class);
                            intento.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intento.putExtra("url", listUrl);
                            intento.putExtra("thisisthetitle", pageTitle);
                        } else if (prefs.getString("pageAsHome").contains("cat_")) {
                            // The prefix is stripped to get the category id, e.g. "cat_7" gives
                            // mainUrl + bycat path + "7/".
                            listUrl = prefs.getString("mainUrl") + getString(R.string.api_url_bycat) + prefs.getString("pageAsHome").replace("cat_", "") + "/";
                            pageTitle = prefs.getString("pageashometitle");
                            intento = new Intent(this, ListActivity.class);
                            intento.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intento.putExtra("url", listUrl);
                            intento.putExtra("thisisthetitle", pageTitle);
                        } else {
                            // Any other home value is taken as a page id; isPage "1" and the
                            // preloaded title go to ReadPostActivity.
                            intento = new Intent(this, ReadPostActivity.class);
                            intento.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intento.putExtra("preloadTitre", prefs.getString("pageashometitle"));
                            intento.putExtra("ID", prefs.getString("pageAsHome"));
                            intento.putExtra("isPage", "1");
                        }
                    } else {
                        intento = new Intent(this, ListActivity.class);
                        intento.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intento.putExtra("url", listUrl);
                        intento.putExtra("thisisthetitle", pageTitle);
                    }
                    // The activity finishes right after forwarding so Back from the home screen
                    // does not return to the launcher.
                    startActivity(intento);
                    this.finish();
                } else {
                    /*
                     * prefs file is not already configured => Original white screen
                     */
                    url = prefs.getString("mainUrl") + getString(R.string.api_url_category);
                    String urlkey = url.replace("://", "_").replace(".", "_").replace("/", "_").replace("_bycat_0", "_recent");
                    prefs.saveUrlKey(urlkey);
                    // Passes a String[] so the raw doInBackground can cast its parameters back to
                    // String[].
                    new LoadConfigTask().execute(new String[]{url});
                }
            }
        }


    }

    /**
     * Adds nothing to the default pause behaviour.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Set only when the site came from a deep-link baseurl extra; read in onPostExecute to drop
     * all ad settings.
     */
    private boolean fromBaseUrl = false;

    /**
     * Raw AsyncTask: the network fetch runs on a worker thread and onPostExecute runs on the main
     * thread, where it writes prefs, touches the window and starts activities.
     */
    private class LoadConfigTask extends AsyncTask {

        /**
         * Returns the parsed configuration for the first URL, or whatever ConfigFetcher returns on
         * failure; onPostExecute treats null as a failed download.
         */
        protected JSONObject doInBackground(String... url) {
            return new ConfigFetcher(activity).fetch(url[0]);
        }

        // Raw AsyncTask entry point, forwards to the typed overload above
        @Override
        protected Object doInBackground(Object[] params) {
            // Safe because execute is called with a String[], whose runtime type the cast accepts;
            // any other array type would throw ClassCastException.
            return doInBackground((String[]) params);
        }

        /**
         * Turns the downloaded JSON into preferences and routes to the home screen, or, on a null
         * result, asks for a site URL.
         */
        @Override
        protected void onPostExecute(Object result) {
            /*
             * Load configuration to store in prefs file
             */

            JSONObject jsonObject = (JSONObject) result;

            // Parallel arrays grown one entry at a time; they start empty so an empty "menu"
            // stores empty arrays.
            String[] menutitles = new String[0];
            String[] menutype = new String[0];
            String[] menuprim = new String[0];
            int[] menuids = new int[0];
            int[] menuicon = new int[0];
            String[] subscribe = new String[0];
            int[] subscribeid = new int[0];

            // A null result skips straight to the site-entry dialog and error toast.
            if (jsonObject != null) {
                try {
                    // Each element of "config" writes the same keys, so with several elements the
                    // last one wins. Keys read with getString are required: a missing one throws,
                    // jumps to the catch at the end, and leaves earlier values stored with no
                    // navigation.
                    JSONArray jArray = jsonObject.getJSONArray("config");

                    for (int x = 0; x < jArray.length(); x++) {
                        JSONObject jObject = jArray.getJSONObject(x);

                        // type de vue
                        prefs.put("type_de_vue", "1");
                        // "big" stores list style 0 and any other value 1.
                        if (jObject.getString("list_default_size").equals("big"))
                            prefs.put("TYPE_DE_VUE", 0);
                        else
                            prefs.put("TYPE_DE_VUE", 1);
                        // webview / ou non
                        if (jObject.getString("webview").equals("1"))
                            prefs.put("webview", 1);
                        else
                            prefs.put("webview", 0);

                        // pop up rating
                        prefs.put("titrerate", jObject.getString("rating_title"));
                        prefs.put("texterate", jObject.getString("rating_texte"));
                        prefs.put("seuilrate", jObject.getString("rating_seuil"));

                        // speed
                        if (!jObject.isNull("speed"))
                            prefs.put("speed", jObject.getString("speed"));

                        // statusbar
                        if (!jObject.isNull("lightstatus"))
                            prefs.put("lightstatus", jObject.getString("lightstatus"));


                        // themes
                        prefs.put("theme_primary", jObject.getString("theme_primary"));
                        prefs.put("theme_accent", jObject.getString("theme_accent"));
                        prefs.put("theme_status", jObject.getString("theme_status"));
                        // Applies the new status colour right away so the splash matches the
                        // downloaded theme before the next screen opens.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            activity.getWindow().setStatusBarColor(Color.parseColor("#" + jObject.getString("theme_status")));
                        }

                        // page as home
                        if (jObject.getString("home_page").equals("false"))
                            prefs.put("pageAsHome", "");
                        else
                            prefs.put("pageAsHome", jObject.getString("home_page"));

                        prefs.put("pageashometitle", jObject.getString("home_title"));
                        prefs.put("pageashomeicon", jObject.getString("home_icon"));
                        // spam bee

                        prefs.put("bee", jObject.getString("spambee"));
                        prefs.put("projectid", jObject.getString("third_party_push"));
                        // google analytics
                        if (getString(R.string.site).equals(""))
                            prefs.put("ua", "UA-00000000-0");
                        else
                            prefs.put("ua", jObject.getString("third_party_analytics"));

                        // admob

                        if (fromBaseUrl == false && prefs.getString("appetize_primary").equals("")) {
                            prefs.put("admob_t", jObject.getString("third_party_admob_top"));
                            prefs.put("admob_b", jObject.getString("third_party_admob_bottom"));
                            prefs.put("admob_splash", jObject.getString("third_party_admob_splash"));
                            prefs.put("admob_float", jObject.getString("third_party_admob_float"));
                            prefs.put("adbuddiz", jObject.getString("third_party_adbuddiz"));
                        }
                        else {
                            prefs.put("admob_t", "");
                            prefs.put("admob_b", "");
                            prefs.put("admob_splash", "");
                            prefs.put("admob_float", "");
                            prefs.put("pushasked", "true");
                            prefs.put("adbuddiz", "");
                        }

                        prefs.put("hideimgonlypage", jObject.getString("hideimgonlypage"));

                        // related articles
                        prefs.put("similaire", jObject.getString("show_similar"));
                        // author bio
                        prefs.put("bio", jObject.getString("show_bio"));
                        // share button
                        prefs.put("share", jObject.getString("show_share"));
                        prefs.put("show_search", jObject.getString("show_search"));
                        // launch screen
                        prefs.put("launchscreen", jObject.getString("launchscreen"));
                        // version
                        prefs.put("version_app", jObject.getString("version_app"));
                        // The server's app name overrides the name seeded in onCreate.
                        prefs.put("app_name_", jObject.getString("appname"));

                        // error msg
                        prefs.put("errormsg", jObject.getString("errormsg"));
                        // show share button
                        prefs.put("show_share", jObject.getString("show_share"));

                        // show follow button
                        prefs.put("show_abonnement", jObject.getString("show_abonnement"));

                        // show favorites
                        prefs.put("show_favori", jObject.getString("show_favori"));

                        // comment
                        prefs.put("commentaire", jObject.getString("show_comments"));

                        // article readmarginbottom
                        if (!jObject.isNull("readmarginbottom"))
                            prefs.put("readmarginbottom", jObject.getString("readmarginbottom"));

                        if (!jObject.isNull("all_link_browser"))
                            prefs.put("all_link_browser", jObject.getString("all_link_browser"));

                        // remove title
                        prefs.put("remove_title", jObject.getString("remove_title"));

                        // browser button
                        prefs.put("show_browser", jObject.getString("show_browser"));

                        //show avatar
                        prefs.put("show_avatar", jObject.getString("show_avatar"));

                        //show date
                        prefs.put("show_date", jObject.getString("show_date"));

                        // pages
                        prefs.put("bienvenue", jObject.getString("page_welcome"));
                        prefs.put("mentions", jObject.getString("page_about"));


                        // recent test
                        if (prefs.getIntPref("maxID").equals(1) && !jObject.getString("maxID").equals(""))
                            prefs.put("maxID", Integer.parseInt(jObject.getString("maxID")));


                        // theme
                        if (jObject.getString("theme").equals(""))
                            prefs.put("theme", "blue");
                        else
                            prefs.put("theme", jObject.getString("theme"));

                        // save current version
                        prefs.put("version", versionName);

                    }


                    // Subscribe
                    if (jsonObject.optJSONArray("subscribe") != null) {
                        JSONArray jArraysub = jsonObject.getJSONArray("subscribe");
                        for (int s = 0; s < jArraysub.length(); s++) {
                            JSONObject jObjectsub = jArraysub.getJSONObject(s);
                            if (jObjectsub.getString("id").equals(""))
                                subscribeid = appendInt(subscribeid, 0);
                            else
                                subscribeid = appendInt(subscribeid, Integer.parseInt(jObjectsub.getString("id")));

                            subscribe = appendString(subscribe, jObjectsub.getString("name"));

                        }
                    }

                    // Menu
                    JSONArray jArray1 = jsonObject.getJSONArray("menu");

                    // featured form
                    prefs.put("feat_form", "");
                    prefs.put("feat_form_title", "");
                    prefs.put("feat_form_icon", "");
                    prefs.put("feat_form_type", "");
                    for (int s = 0; s < jArray1.length(); s++) {
                        int thisicon;

                        JSONObject jObject = jArray1.getJSONObject(s);
                        // Maps the icon name to a drawable id in this package; getIdentifier
                        // returns 0 when no drawable has that name.
                        thisicon = activity.getResources().getIdentifier(jObject.getString("icon"), "drawable", activity.getPackageName());
                        // A featured entry is kept apart and never added to the menu arrays; if
                        // several are marked, the last one is stored.
                        if (jObject.getString("feat").equals("1")) {
                            prefs.put("feat_form", jObject.getString("id"));
                            prefs.put("feat_form_title", jObject.getString("name"));
                            prefs.put("feat_form_icon", jObject.getString("icon"));
                            prefs.put("feat_form_type", jObject.getString("type"));

                        } else {
                            menutitles = appendString(menutitles, jObject.getString("name"));
                            menuicon = appendInt(menuicon, thisicon);
                            // A numeric id is parsed only for non-link entries with a non-empty
                            // id, for example type "cat" with id "12" gives 12; links and empty
                            // ids get 0, while MENU_LINK keeps the raw id string for every entry.
                            if (!jObject.getString("id").equals("") && !jObject.getString("type").equals("link"))
                                menuids = appendInt(menuids, Integer.parseInt(jObject.getString("id")));
                            else
                                menuids = appendInt(menuids, 0);

                            menutype = appendString(menutype, jObject.getString("type"));

                            menuprim = appendString(menuprim, jObject.getString("id"));
                        }
                    }

                    // All five menu arrays are appended in the same branch, so they have equal
                    // length and index i describes one entry; onCreate's title lookup relies on
                    // this.
                    prefs.put("MENU_TITLE", menutitles);
                    prefs.put("MENU_ICON", menuicon);
                    prefs.put("MENU_ID", menuids);
                    prefs.put("MENU_TYPE", menutype);
                    prefs.put("MENU_LINK", menuprim);

                    // subscribe
                    prefs.put("SUBSCRIBE_NAME", subscribe);
                    prefs.put("SUBSCRIBE_ID", subscribeid);

                    // Same home choice as onCreate, except the intents use CLEAR_TOP; the flags
                    // are replaced again just before the start.
                    if (!prefs.getString("pageAsHome").equals("")) {
                        Intent intento;
                        if (prefs.getString("speed").equals("1")) {
                            intento = new Intent(StartActivity.this, SpeedActivity.class);
                            intento.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intento.putExtra("permalink", prefs.getString("pageAsHome"));
                        } else {
                            if (prefs.getString("pageAsHome").contains("fav_true")) {
                                listUrl = prefs.getString("mainUrl") + getString(R.string.api_url_fav) + prefs.getString("FAVORIS") + "/";
                                pageTitle = getString(R.string.favorites);
                                intento = new Intent(StartActivity.this, ListActivity.class);
                                intento.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intento.putExtra("url", listUrl);
                                intento.putExtra("thisisthetitle", pageTitle);
                            } else if (prefs.getString("pageAsHome").contains("cat_")) {
                                listUrl = prefs.getString("mainUrl") + getString(R.string.api_url_bycat) + prefs.getString("pageAsHome").replace("cat_", "") + "/";
                                pageTitle = prefs.getString("pageashometitle");
                                intento = new Intent(StartActivity.this, ListActivity.class);
                                intento.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intento.putExtra("url", listUrl);
                                intento.putExtra("thisisthetitle", pageTitle);
                            } else {
                                intento = new Intent(StartActivity.this, ReadPostActivity.class);
                                intento.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intento.putExtra("preloadTitre", prefs.getString("pageashometitle"));
                                intento.putExtra("ID", prefs.getString("pageAsHome"));
                                intento.putExtra("isPage", "1");
                            }
                        }

                        // When a splash ad network is configured, starting the next screen is left
                        // to that network's callbacks; with neither configured it happens at the
                        // end of this branch.
                        boolean waitsForAd = false;
                        if (!prefs.getString("adbuddiz").equals("")) {
                            waitsForAd = true;
                            AdBuddiz.setPublisherKey(prefs.getString("adbuddiz"));
                            final Intent intento2 = intento;

                            // Showing, clicking or failing to show the ad each start the home
                            // screen and close this one; hide and cache events do nothing.
                            AdBuddizDelegate listener = new AdBuddizDelegate() {
                                @Override
                                public void didHideAd() {

                                }

                                @Override
                                public void didClick() {
                                    intento2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    StartActivity.this.startActivity(intento2);
                                    StartActivity.this.finish();
                                    StartActivity.this.overridePendingTransition(0, 0);
                                }

                                @Override
                                public void didShowAd() {
                                    intento2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    StartActivity.this.startActivity(intento2);
                                    StartActivity.this.finish();
                                    StartActivity.this.overridePendingTransition(0, 0);
                                }

                                @Override
                                public void didFailToShowAd(AdBuddizError error) {
                                    intento2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    StartActivity.this.startActivity(intento2);
                                    StartActivity.this.finish();
                                    StartActivity.this.overridePendingTransition(0, 0);
                                }

                                @Override
                                public void didCacheAd() {

                                }
                            };

                            // The delegate is registered before caching and showing so the first
                            // callback already reaches it.
                            AdBuddiz.setDelegate(listener);
                            AdBuddiz.cacheAds(activity);
                            AdBuddiz.showAd(activity);
                        }

                        // Configured separately from AdBuddiz; each network that is set starts the
                        // home screen from its own callbacks.
                        if (!prefs.getString("admob_splash").equals("")) {
                            Log.e("admob", prefs.getString("admob_splash"));
                            waitsForAd = true;
                            interstitialAd.setAdUnitId(prefs.getString("admob_splash"));
                            final Intent intento2 = intento;

                            // Closing the ad or failing to load it starts the home screen; a
                            // successful load shows the ad, and navigation then waits for its
                            // close.
                            interstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    intento2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    StartActivity.this.startActivity(intento2);
                                    StartActivity.this.finish();
                                    StartActivity.this.overridePendingTransition(0, 0);

                                }

                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    intento2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    StartActivity.this.startActivity(intento2);
                                    StartActivity.this.finish();
                                    StartActivity.this.overridePendingTransition(0, 0);
                                }

                                @Override
                                public void onAdLoaded() {
                                    // Checks again before showing; if the ad is not ready, it
                                    // navigates instead of leaving the user on the splash.
                                    if (StartActivity.this.interstitialAd.isLoaded()) {
                                        interstitialAd.show();
                                    } else {
                                        intento2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        StartActivity.this.startActivity(intento2);
                                        StartActivity.this.finish();
                                        StartActivity.this.overridePendingTransition(0, 0);
                                    }
                                }
                            });
                            // The listener is attached before loadAd so the load result cannot be
                            // missed.
                            AdRequest adRequest = new AdRequest.Builder().build();
                            interstitialAd.loadAd(adRequest);
                        }
                        // With no ad network configured, the home screen opens at once, without a
                        // transition animation.
                        if (!waitsForAd) {
                            intento.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            StartActivity.this.startActivity(intento);
                            StartActivity.this.overridePendingTransition(0, 0);
                            StartActivity.this.finish();

                        }
                    } else {
                        // No custom home page: opens the list URL from onCreate. The task runs
                        // only without a PAGE_ID extra, so that URL is the recent-posts list, and
                        // the title comes from the stored home title.
                        pageTitle = prefs.getString("pageashometitle");
                        Intent intento = new Intent(StartActivity.this, ListActivity.class);
                        intento.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intento.putExtra("url", listUrl);
                        intento.putExtra("thisisthetitle", pageTitle);

                        boolean waitsForAd = false;
                        if (!prefs.getString("adbuddiz").equals("")) {
                            waitsForAd = true;
                            AdBuddiz.setPublisherKey(prefs.getString("adbuddiz"));
                            final Intent intento2 = intento;

                            AdBuddizDelegate listener = new AdBuddizDelegate() {
                                @Override
                                public void didHideAd() {

                                }

                                @Override
                                public void didClick() {
                                    intento2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    StartActivity.this.startActivity(intento2);
                                    StartActivity.this.finish();
                                    StartActivity.this.overridePendingTransition(0, 0);
                                }

                                @Override
                                public void didShowAd() {
                                    intento2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    StartActivity.this.startActivity(intento2);
                                    StartActivity.this.finish();
                                    StartActivity.this.overridePendingTransition(0, 0);
                                }

                                @Override
                                public void didFailToShowAd(AdBuddizError error) {
                                    intento2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    StartActivity.this.startActivity(intento2);
                                    StartActivity.this.finish();
                                    StartActivity.this.overridePendingTransition(0, 0);
                                }

                                @Override
                                public void didCacheAd() {

                                }
                            };

                            AdBuddiz.setDelegate(listener);
                            AdBuddiz.cacheAds(activity);
                            AdBuddiz.showAd(activity);
                        }


                        //admob
                        if (!prefs.getString("admob_splash").equals("")) {
                            waitsForAd = true;
                            interstitialAd.setAdUnitId(prefs.getString("admob_splash"));
                            final Intent intento2 = intento;

                            interstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    intento2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    StartActivity.this.startActivity(intento2);
                                    StartActivity.this.finish();
                                    StartActivity.this.overridePendingTransition(0, 0);

                                }

                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    intento2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    StartActivity.this.startActivity(intento2);
                                    StartActivity.this.finish();
                                    StartActivity.this.overridePendingTransition(0, 0);
                                }

                                @Override
                                public void onAdLoaded() {
                                    if (StartActivity.this.interstitialAd.isLoaded()) {
                                        interstitialAd.show();
                                    } else {
                                        intento2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        StartActivity.this.startActivity(intento2);
                                        StartActivity.this.finish();
                                        StartActivity.this.overridePendingTransition(0, 0);
                                    }
                                }
                            });
                            AdRequest adRequest = new AdRequest.Builder().build();
                            interstitialAd.loadAd(adRequest);
                        }
                        if (!waitsForAd) {
                            intento.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            StartActivity.this.startActivity(intento);
                            StartActivity.this.finish();
                            StartActivity.this.overridePendingTransition(0, 0);

                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The dialog is offered only when the build has no fixed site; the toast below is
                // shown in both cases.
                if (getString(R.string.site).equals("")) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            activity);
                    alert.setTitle(getString(R.string.entersite));

                    // Set an EditText view to get user input
                    final android.widget.EditText input = new android.widget.EditText(
                            activity);
                    // Pre-fills the last URL the user entered or received by deep link.
                    input.setText(prefs.getString("mainUrl_visuel"));
                    input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                    input.requestFocus();
                    alert.setView(input);
                    // Not cancelable, so the only way out is OK, which restarts the activity.
                    alert.setCancelable(false);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String valueurl = input.getText().toString();
                            // Hides the keyboard before the activity finishes so it does not stay
                            // open over the restarted screen.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                            if (valueurl.length() > 0 && (valueurl.charAt(valueurl.length() - 1) != '/')) {
                                valueurl += "/";
                            }

                            if (valueurl.length() > 0 && !valueurl.startsWith("http")) {
                                valueurl = "http://" + valueurl;
                            }
                            prefs.put("mainUrl", valueurl);
                            prefs.put("mainUrl_visuel", valueurl);

                            // Restarts with load=true and the new mainUrl; onCreate then skips URL
                            // selection, finds no configuration and fetches again from the entered
                            // site.
                            Intent i = getIntent();
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.putExtra("load", true);
                            finish();
                            startActivity(i);

                        }
                    });
                    alert.show();
                }
                // Reports the failed download whether or not the dialog was shown.
                Toast.makeText(getApplicationContext(),
                        getString(R.string.load_not_possible), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }
}
