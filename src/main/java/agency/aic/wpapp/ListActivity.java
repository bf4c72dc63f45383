/*
 * Shows a themed list of posts fetched from a JSON API, next to a navigation drawer built from
 * menu arrays kept in AppPrefs. onCreate picks the colours and theme from prefs before inflating
 * the layout. It then wires the drawer menu, pull-to-refresh, item clicks and infinite scroll, and
 * starts a PostLoader for currentUrl. PostLoader fetches JSON off the UI thread and appends
 * entries to the shared posts list that PostListAdapter renders. The drawer highlight follows the
 * "currentitem" pref, which each click handler sets before calling refreshMenuStyles; the same
 * pref is put back on resume from savedItemId.
 */
package agency.aic.wpapp;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import appa19agencysfr.wpapp.R;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends AppCompatActivity {

    /**
     * API endpoint of the list on screen. It starts as the recent-posts URL and may be replaced by
     * the intent's "url" extra or by a category click. Pull-to-refresh also derives the cache key
     * it removes from this value.
     */
    public String currentUrl;
    /**
     * Backing list shared with PostListAdapter and InfiniteScrollListener. Each entry maps the
     * keys id, titre, texte, image, cat, sticky, maxID and backgroundColor. It is cleared on a
     * category switch and on a forced refresh, and PostLoader appends to it.
     */
    private final ArrayList<HashMap<String, String>> posts = new ArrayList<>();
    /**
     * Passed to PostLoader as forceRefresh. Only the swipe-refresh handler sets it, to true. After
     * the first swipe, later category loads also clear posts in showPosts.
     */
    private Boolean refreshRequested = false;
    private PostListAdapter postAdapter;
    private MenuAdapter menuAdapter;
    private List<String> sectionTitles;
    private HashMap<String, List<String>> sectionItems;
    /**
     * Index into the MENU_ arrays used for the default subtitle. It stays 0 unless a category row
     * is clicked, so at startup the subtitle falls back to the first menu title.
     */
    private int selectedIndex = 0;
    private AppPrefs prefs;
    /**
     * Value of pref "ua", passed to newTracker. When it is empty no tracker is created, and every
     * analytics call in this class is skipped by the same check.
     */
    private String userAgent = "";
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    private String title;
    private ProgressBar progressBar;
    private DrawerLayout drawerLayout;
    private Activity activity;
    /**
     * Set by openCommentForm and ouvrirFlux. The next onResume clears it and restarts this
     * activity with its original intent.
     */
    private boolean reloadOnResume = false;
    private String primaryColor, accentColor;
    /**
     * -1000 is a sentinel meaning not captured yet. onCreate stores the "currentitem" value here
     * after styling, and onResume writes it back to prefs.
     */
    private int savedItemId = -1000;
    private IntentIntegrator barcodeScanner;
    /**
     * Static, so one tracker is shared by every instance. It is assigned only when userAgent is
     * non-empty, and category clicks use it under that same check.
     */
    private static Tracker analyticsTracker;

    /**
     * Highlight the settings item, then restore the previous current item after a short delay.
     */
    private void restoreCurrentItemAfterDelay() {
        // -200 is the id refreshMenuStyles maps to the settings row, so settings is lit while the
        // next screen opens. Example: current item 3 is saved, the pref becomes -200 and settings
        // is highlighted, then 400 ms later the pref is back to 3 without a restyle.
        final int savedId = prefs.getInt("currentitem");
        prefs.put("currentitem", -200);
        refreshMenuStyles();

        // A Handler built without arguments uses the calling thread's looper, here the main
        // thread. Only the pref is restored; the rows are not redrawn until the next
        // refreshMenuStyles call.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                prefs.put("currentitem", savedId);
            }
        }, 400);
    }

    /**
     * Reset all menu item backgrounds/colors, then highlight the active one.
     */
    private void refreshMenuStyles() {
        // Ids -99, -1, -2 and -200 select the home, favorites, subscriptions and settings rows.
        // Any other value, such as a non-negative drawer child position, leaves all four rows
        // unhighlighted.
        int currentItemId = prefs.getInt("currentitem");
        View activeItemView = null;
        ImageView activeIcon = null;
        TextView activeText = null;

        RelativeLayout homeItem = (RelativeLayout) findViewById(R.id.homepageitem);
        ImageView homeIcon = (ImageView) findViewById(R.id.homeicon);
        TextView homeText = (TextView) findViewById(R.id.hometext);

        RelativeLayout settingsItem = (RelativeLayout) findViewById(R.id.settingitem);
        ImageView settingsIcon = (ImageView) findViewById(R.id.settingicon);
        TextView settingsText = (TextView) findViewById(R.id.settingtext);

        RelativeLayout favoritesItem = (RelativeLayout) findViewById(R.id.favoriitem);
        ImageView favoritesIcon = (ImageView) findViewById(R.id.favicon);
        TextView favoritesText = (TextView) findViewById(R.id.favtext);

        RelativeLayout subscriptionsItem = (RelativeLayout) findViewById(R.id.aboitem);
        ImageView subscriptionsIcon = (ImageView) findViewById(R.id.subicon);
        TextView subscriptionsText = (TextView) findViewById(R.id.subtext);

        // The condition below relies on && binding tighter than ||. The separator and both rows
        // are hidden when both show flags are "0", or whenever pageAsHome contains fav_true
        // whatever the flags are. Nothing here makes them visible again.
        View separator = findViewById(R.id.separator_new_menu);

        // Hide separator and special items if both are disabled or favorites are the home page
        if (prefs.getString("show_abonnement").equals("0") && prefs.getString("show_favori").equals("0") || prefs.getString("pageAsHome").contains("fav_true")) {
            if (separator != null) separator.setVisibility(View.GONE);
            if (subscriptionsItem != null) subscriptionsItem.setVisibility(View.GONE);
            if (favoritesItem != null) favoritesItem.setVisibility(View.GONE);
        }

        // Each flag also hides its own row on its own. With only show_abonnement at "0", the
        // subscriptions row goes but the separator stays.
        if (prefs.getString("show_abonnement").equals("0") && subscriptionsItem != null) {
            subscriptionsItem.setVisibility(View.GONE);
        }

        if (prefs.getString("show_favori").equals("0") && favoritesItem != null) {
            favoritesItem.setVisibility(View.GONE);
        }

        // Determine which item is active
        if (currentItemId == -99) {
            activeItemView = homeItem;
            activeIcon = homeIcon;
            activeText = homeText;
        } else if (currentItemId == -1) {
            activeItemView = favoritesItem;
            activeIcon = favoritesIcon;
            activeText = favoritesText;
        } else if (currentItemId == -2) {
            activeItemView = subscriptionsItem;
            activeIcon = subscriptionsIcon;
            activeText = subscriptionsText;
        } else if (currentItemId == -200) {
            activeItemView = settingsItem;
            activeIcon = settingsIcon;
            activeText = settingsText;
        }

        // Redraws the drawer's child rows through MenuAdapter on every restyle, not only when the
        // menu data changes.
        menuAdapter.notifyDataSetChanged();

        // Set default (inactive) colors based on night mode
        String bgColor = "#FFFFFF";
        String activeBgColor = "#EEEEEE";
        String textColor = "#555555";

        // Only 1 switches to the dark palette; 0 or any other value keeps the light colours.
        if (prefs.getInt("NIGHTMODE") == 1) {
            bgColor = "#000000";
            activeBgColor = "#191919";
            textColor = "#FFFFFF";
        }

        // Apply inactive styles
        homeItem.setBackgroundColor(Color.parseColor(bgColor));
        homeIcon.setColorFilter(Color.parseColor(textColor));
        homeText.setTextColor(Color.parseColor(textColor));

        settingsItem.setBackgroundColor(Color.parseColor(bgColor));
        settingsIcon.setColorFilter(Color.parseColor(textColor));
        settingsText.setTextColor(Color.parseColor(textColor));

        favoritesItem.setBackgroundColor(Color.parseColor(bgColor));
        favoritesIcon.setColorFilter(Color.parseColor(textColor));
        favoritesText.setTextColor(Color.parseColor(textColor));

        subscriptionsItem.setBackgroundColor(Color.parseColor(bgColor));
        subscriptionsIcon.setColorFilter(Color.parseColor(textColor));
        subscriptionsText.setTextColor(Color.parseColor(textColor));

        // Highlight the active item
        if (activeItemView != null) {
            // Every row was reset to the inactive colours above, so only the row chosen by
            // currentitem keeps a highlight. accentColor comes from the theme switch in onCreate
            // and must be set before this runs, or parseColor fails.
            activeItemView.setBackgroundColor(Color.parseColor(activeBgColor));
            activeIcon.setColorFilter(Color.parseColor(accentColor));
            activeText.setTextColor(Color.parseColor(accentColor));
        }
    }

    /**
     * Check if Google Play Services is available on this device.
     */
    private boolean isPlayServicesAvailable() {
        // Any status other than SUCCESS, for example missing or outdated services, counts as
        // unavailable. onCreate uses this to skip the push prompt.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Allow infinite scroll to load more posts after a short delay.
     */
    private void allowLoadMore() {
        // Re-enables the adapter's loadMoreAllowed flag 400 ms after a load result is shown. The
        // category and refresh handlers clear the flag before starting a load, so it stays false
        // in between.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                postAdapter.loadMoreAllowed = true;
            }
        }, 400);
    }

    /**
     * Builds one drawer group titled by app_name_ whose children are the MENU_TITLE strings, and
     * colours the fixed home, favorites, subscriptions and settings icons. It needs the inflated
     * layout and accentColor, and it must run before MenuAdapter is built from sectionTitles and
     * sectionItems. Child positions therefore index MENU_TITLE, MENU_LINK, MENU_TYPE and MENU_ID
     * in parallel.
     */
    private void initMenuSections() {
        sectionTitles = new ArrayList<>();
        sectionItems  = new HashMap<>();
        sectionTitles.add(prefs.getString("app_name_"));
        List<String> menuStrings = new ArrayList<>();
        Collections.addAll(menuStrings, prefs.getStringArray("MENU_TITLE"));
        sectionItems.put(sectionTitles.get(0), menuStrings);

        final TextView pageHomeTitle = (TextView) findViewById(R.id.hometext);
        pageHomeTitle.setText(prefs.getString("pageashometitle"));
        final String imageName = prefs.getString("pageashomeicon");
        // Resolves the drawable whose name is stored in pageashomeicon. getIdentifier returns 0
        // when no drawable has that name.
        final int resID = activity.getResources().getIdentifier(imageName, "drawable", activity.getPackageName());
        final ImageView iconpage = (ImageView) findViewById(R.id.homeicon);
        iconpage.setImageResource(resID);
        iconpage.setColorFilter(Color.parseColor(accentColor));

        final ImageView iconfav = (ImageView) findViewById(R.id.favicon);
        // The favorites icon keeps a fixed colour whatever the theme or night mode. The
        // subscription and settings icons below are dark grey when NIGHTMODE is 0 and white
        // otherwise.
        iconfav.setColorFilter(Color.parseColor("#fec615"));

        final ImageView iconsub = (ImageView) findViewById(R.id.subicon);
        if (prefs.getInt("NIGHTMODE") == 0) {
            iconsub.setColorFilter(Color.parseColor("#222222"));
        } else {
            iconsub.setColorFilter(Color.parseColor("#FFFFFF"));
        }

        final ImageView icon = (ImageView) findViewById(R.id.settingicon);
        if (prefs.getInt("NIGHTMODE") == 0) {
            icon.setColorFilter(Color.parseColor("#222222"));
        } else {
            icon.setColorFilter(Color.parseColor("#FFFFFF"));
        }


    }

    /**
     * Click handler with the View-argument signature used by layout onClick attributes. It marks
     * subscriptions (-2) active before opening StartActivity with the same page id.
     */
    public void abonnements(View view){

        prefs.put("currentitem", -2);


        refreshMenuStyles();

        Intent i = new Intent(this, StartActivity.class);
        i.putExtra("PAGE_ID", -2);
        startActivity(i);
    }

    /**
     * Marks favorites (-1) active and opens StartActivity with PAGE_ID -1.
     */
    public void favoris(View view){

        prefs.put("currentitem", -1);


                    refreshMenuStyles();

                    Intent i = new Intent(this, StartActivity.class);
                    i.putExtra("PAGE_ID", -1);
                    startActivity(i);
    }

    /**
     * The home row uses highlight id -99 but opens StartActivity with PAGE_ID 0.
     */
    public void homepage(View view){
        prefs.put("currentitem", -99);


        refreshMenuStyles();

        Intent i = new Intent(this, StartActivity.class);
        i.putExtra("PAGE_ID", 0);
        startActivity(i);
    }

    @Override
    /**
     * Gère le résultat du scan de QRCode
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null when requestCode is not the scanner's, so results from
        // other activities fall through untouched.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            // Null contents means the scan produced no code, for example when the scanner was
            // backed out of, and only a toast is shown.
            if (scanResult.getContents() == null) {
                Toast.makeText(ListActivity.this, getString(R.string.emptycode), Toast.LENGTH_LONG).show();
            } else {
                if (scanResult.getContents().contains(activity.getString(R.string.app_uri).replaceAll("\\.", "") + "://")) {
                    Intent newintent = new Intent(Intent.ACTION_VIEW);
                    newintent.setData(Uri.parse(scanResult.getContents()));
                    startActivity(newintent);
                } else {
                    if (URLUtil.isValidUrl(scanResult.getContents())) {
                        if (prefs.getString("all_link_browser").equals("1")) {
                            if (!scanResult.getContents().startsWith("http")) {
                                Intent newintent = new Intent(Intent.ACTION_VIEW);
                                newintent.setData(Uri.parse(scanResult.getContents()));
                                startActivity(newintent);
                            } else {
                                Intent i1 = new Intent(this, FormActivity.class);
                                i1.putExtra("permalink", scanResult.getContents());
                                startActivity(i1);
                            }
                        } else {
                            Intent newintent = new Intent(Intent.ACTION_VIEW);
                            newintent.setData(Uri.parse(scanResult.getContents()));
                            startActivity(newintent);
                        }
                    } else {
                        // Text that is not a URL is shown as the title of a dialog whose OK button
                        // only dismisses it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.setTitle(scanResult.getContents());
                        builder.show();
                    }
                }
            }
        }
    }

    @Override
    /**
     * Configure le thème, le menu, la liste des articles et les services.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the inner classes and helpers below can use the activity as a Context.
        activity = this;
        prefs = new AppPrefs(this);
        barcodeScanner = new IntentIntegrator(this);
        // setTheme has to run before setContentView below, or the inflated views do not pick up
        // the theme.
        String theme = new AppPrefs(this).getString("theme");
        // In every theme case, 0 selects the day style and any other value selects the night
        // style.
        int nightmode = prefs.getInt("NIGHTMODE");

        // Each case sets primaryColor, used for the toolbar, and accentColor, used for highlights
        // and the home icon; unknown names fall to default. "premium" builds both from hex stored
        // without "#", e.g. theme_primary "3F51B5" becomes "#3F51B5". A malformed value makes
        // Color.parseColor throw IllegalArgumentException when it is applied.
        switch (theme) {
            case "blue":
                primaryColor = "#03A9F4";
                accentColor = "#0077c2";
                if (nightmode == 0) setTheme(R.style.AppTheme_dayy_Blue);
                else setTheme(R.style.AppTheme_night_Blue);
                break;
            case "vert":
                primaryColor = "#4CAF50";
                accentColor = "#1a7d1e";
                if (nightmode == 0) setTheme(R.style.AppTheme_dayy_Vert);
                else setTheme(R.style.AppTheme_night_Vert);
                break;
            case "orangeblue":
                primaryColor = "#ff9800";
                accentColor = "#cd6600";
                if (nightmode == 0) setTheme(R.style.AppTheme_dayy_Orangeblue);
                else setTheme(R.style.AppTheme_night_Orangeblue);
                break;
            case "redblack":
                primaryColor = "#f44336";
                accentColor = "#c21104";
                if (nightmode == 0) setTheme(R.style.AppTheme_dayy_Redblack);
                else setTheme(R.style.AppTheme_night_Redblack);
                break;
            case "lime":
                primaryColor = "#cddc39";
                accentColor = "#9baa07";
                if (nightmode == 0) setTheme(R.style.AppTheme_dayy_Lime);
                else setTheme(R.style.AppTheme_night_Lime);
                break;
            case "black":
                primaryColor = "#818286";
                accentColor = "#4f5054";
                if (nightmode == 0) setTheme(R.style.AppTheme_dayy_Black);
                else setTheme(R.style.AppTheme_night_Black);
                break;
            case "rouge":
                primaryColor = "#F44336";
                accentColor = "#c21104";
                if (nightmode == 0) setTheme(R.style.AppTheme_dayy_Rouge);
                else setTheme(R.style.AppTheme_night_Rouge);
                break;
            case "grisrouge":
                primaryColor = "#607D8B";
                accentColor = "#2e4b59";
                if (nightmode == 0) setTheme(R.style.AppTheme_dayy_Grisrouge);
                else setTheme(R.style.AppTheme_night_Grisrouge);
                break;
            case "premium":
                primaryColor  = "#" + prefs.getString("theme_primary");
                accentColor  = "#" + prefs.getString("theme_status");
                if (nightmode == 0) setTheme(R.style.AppTheme_dayy_Premium);
                else setTheme(R.style.AppTheme_night_Premium);
                break;
            case "blueyellow":
                primaryColor = "#2196f3";
                accentColor = "#0064c1";
                if (nightmode == 0) setTheme(R.style.AppTheme_dayy_Blueyellow);
                else setTheme(R.style.AppTheme_night_Blueyellow);
                break;
            default:
                primaryColor = "#03A9F4";
                accentColor = "#333333";
                if (nightmode == 0) setTheme(R.style.AppTheme_dayy);
                else setTheme(R.style.AppTheme_night);
                break;
        }

        setContentView(R.layout.list);
        // Parallel arrays indexed by the child position in the drawer's single group. They are
        // captured as finals here for the child-click listener.
        final String[] menuTitles = prefs.getStringArray("MENU_TITLE");
        final String[] menuLinks = prefs.getStringArray("MENU_LINK");
        final String[] menuTypes = prefs.getStringArray("MENU_TYPE");
        final int[]    menuIds   = prefs.getIntArray("MENU_ID");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(Color.parseColor(primaryColor));
            toolbar.setVisibility(View.VISIBLE);
            toolbar.getBackground().setAlpha(255);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(prefs.getString("app_name_"));
            }

            // From Lollipop on, the status bar is made transparent and the toolbar is padded by
            // the system status_bar_height dimension, or 0 if that resource is missing. The
            // toolbar's contents then start below the status bar while its colour extends under
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                int statusHeight = resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
                toolbar.setPadding(0, statusHeight, 0, 0);
            }
        }



        ExpandableListView elv = (ExpandableListView) findViewById(R.id.RecyclerView);
        // Inflate header
        View v = getLayoutInflater().inflate(R.layout.header_expandable, null);

        // Inflate footer
        View fv = getLayoutInflater().inflate(R.layout.footer_expandable, null);

        // Header and footer are added before setAdapter, which ListView required on versions
        // before KitKat.
        elv.addHeaderView(v);
        elv.addFooterView(fv);
        // When mainUrl contains the fixed hosted-site prefix, the footer is made INVISIBLE. That
        // keeps its space in the list while hiding its content.
        if (prefs.getString("mainUrl").contains("http://hosted.example/site/")) {
            fv.setVisibility(View.INVISIBLE);
        }
        // Must run before the MenuAdapter constructor, which takes the lists this call fills.
        initMenuSections();
        menuAdapter = new MenuAdapter(this, sectionTitles, sectionItems, prefs);
        elv.setAdapter(menuAdapter);
        elv.setIndicatorBounds(50, 50);
        elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // Stores the child position as currentitem. Being non-negative, it highlights none
                // of the four fixed rows when refreshMenuStyles runs.
                prefs.put("currentitem", childPosition);

                refreshMenuStyles();
                // Types not listed below do nothing except close the drawer.
                switch(menuTypes[childPosition]){
                    case "form": // Formulaire
                        Intent i = new Intent(ListActivity.this, FormActivity.class);
                        i.putExtra("ID", String.valueOf(menuIds[childPosition]));
                        i.putExtra("preloadTitre", menuTitles[childPosition]);
                        startActivity(i);
                        break;
                    case "qrcode": // Scanner de QrCode
                        barcodeScanner.setBeepEnabled(false);
                        barcodeScanner.setOrientationLocked(false);
                        barcodeScanner.initiateScan();
                        break;
                    case "cat": // Catégorie
                        // Example: category id 12 gives mainUrl + api_url_bycat + "12/".
                        currentUrl = prefs.getString("mainUrl") + getString(R.string.api_url_bycat) + menuIds[childPosition] + "/";
                        selectedIndex = childPosition;

                        if (toolbar != null) {
                            toolbar.setTitle(prefs.getString("app_name_"));
                            toolbar.setSubtitle(menuTitles[childPosition]);
                            if (!userAgent.equals("")) {analyticsTracker.setScreenName(menuTitles[childPosition]); analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());} // Envoi du nom de la catégorie à Google Analytics
                        }
                        // The list is hidden and the spinner shown, and posts is emptied with
                        // paging disabled before the new load. The load therefore fills an empty
                        // list even when refreshRequested is false.
                        listView.setVisibility(View.GONE);
                        listView.setSelectionAfterHeaderView();
                        progressBar.setVisibility(View.VISIBLE);
                        posts.clear();
                        postAdapter.highlightedIndex = -1;
                        postAdapter.loadMoreAllowed = false;
                        postAdapter.notifyDataSetChanged();
                        new PostLoader(refreshRequested).execute(new String[]{currentUrl});
                        break;
                    // "read" and "page" fall through to the same code, and both send isPage "1".
                    case "read": // Article
                    case "page": // Page
                        Intent intent = new Intent(ListActivity.this, ReadPostActivity.class); // Instructions pour passer l'article à afficher
                        intent.putExtra("ID", String.valueOf(menuIds[childPosition])); // ID de l'article
                        intent.putExtra("isPage", "1");
                        intent.putExtra("preloadTitre", menuTitles[childPosition]);
                        startActivity(intent); // Lancement de la classe
                        break;
                    // Same routing rule as scanned URLs in onActivityResult.
                    case "link": // Lien hypertexte
                        if (prefs.getString("all_link_browser").equals("1")) {
                            if (!menuLinks[childPosition].startsWith("http")) {
                                Intent newintent = new Intent(Intent.ACTION_VIEW);
                                newintent.setData(Uri.parse(menuLinks[childPosition]));
                                startActivity(newintent);
                            } else {
                                Intent i1 = new Intent(ListActivity.this, FormActivity.class);
                                i1.putExtra("permalink", menuLinks[childPosition]);
                                startActivity(i1);
                            }
                        } else {
                            Intent newintent = new Intent(Intent.ACTION_VIEW);
                            newintent.setData(Uri.parse(menuLinks[childPosition]));
                            startActivity(newintent);
                        }
                        break;
                }
                // The drawer closes after every child click. Returning false leaves the list's
                // default click handling in place.
                drawerLayout.closeDrawers(); // On ferme le menu
                return false;
            }
        });
        elv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

            }
        });
        elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                // Returning true consumes group clicks, so the single group expanded below cannot
                // be collapsed.
                return true;
            }
        });
        // Expands the only group at startup. Because group clicks are consumed, it stays expanded.
        elv.expandGroup(0);


        userAgent = prefs.getString("ua");

        // Par défaut on affiche la liste des articles récent
        currentUrl = prefs.getString("mainUrl") + getString(R.string.api_url_recent) + "/";

        // The intent may override the list URL and the subtitle. Both extras count only when they
        // are non-null and non-empty.
        Intent intent = getIntent();
        boolean hasTitleExtra = false;
        // Si on a passé une liste d'articles précise
        if (intent.getStringExtra("url") != null && !intent.getStringExtra("url").equals(""))
            currentUrl = intent.getStringExtra("url");
        // Any URL containing "/" + api_url_custom, including one passed in the intent, is rebuilt
        // from mainUrl, a fixed marker and EXCLUDE_CAT. The rest of the passed URL is discarded.
        if (currentUrl.contains("/" + getString(R.string.api_url_custom))) // La liste est notre "custom" qui filtre les catégories exclues
            currentUrl = prefs.getString("mainUrl") + getString(R.string.api_url_custom) + "!00000!" + prefs.getString("EXCLUDE_CAT") + "/";

        if (intent.getStringExtra("thisisthetitle") != null && !intent.getStringExtra("thisisthetitle").equals("")) {
            title = intent.getStringExtra("thisisthetitle");
            hasTitleExtra = true;
        }

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_red_dark);

        drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);

        // Without clean_menu, a drawer toggle is attached; its onDrawerOpened restyles the rows so
        // the highlight matches the pref. With clean_menu, an up arrow is shown instead, and
        // onOptionsItemSelected answers it with finish().
        if (!getIntent().getBooleanExtra("clean_menu", false)) {
            final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.ouvrir, R.string.fermer) {

                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    refreshMenuStyles();
                }
            };

            drawerLayout.setDrawerListener(drawerToggle);
            // Syncs the toggle's indicator with the drawer's current open or closed state.
            drawerToggle.syncState();
        } else if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.getBackground().setAlpha(255);
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        listView = (ListView) findViewById(R.id.main_content);
        // View type 0 leaves 20-pixel gaps between items; any other value removes the dividers.
        if (prefs.getInt("TYPE_DE_VUE") == 0) {
            listView.setDividerHeight(20);
        } else {
            listView.setDividerHeight(0);
        }




        // The adapter holds the same posts list that PostLoader fills, so notifyDataSetChanged is
        // enough to show new entries.
        postAdapter = new PostListAdapter(this, posts);
        postAdapter.loadMoreAllowed = false;
        listView.setAdapter(postAdapter);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshRequested = true;
                // Permet de vider le cache d'une liste et de la recharger

                postAdapter.loadMoreAllowed = false;
                // On supprime le flux avant de re-demander un nouveau flux
                prefs.remove(currentUrl.replace("://", "_").replace(".", "_").replace("/", "_").replace("_bycat_0", "_recent").replace("!", "_"));

                // forceRefresh true makes showPosts clear posts before adding the fresh results.
                new PostLoader(true).execute(new String[]{currentUrl});
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            // Lorsqu'on appuie sur un article
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                Intent myIntent = new Intent(ListActivity.this, ReadPostActivity.class); // Instructions pour passer l'article à afficher
                // The position indexes posts directly. Title and image are passed so
                // ReadPostActivity can show them before its own load finishes.
                myIntent.putExtra("ID", posts.get(position).get("id")); // ID de l'article
                myIntent.putExtra("preloadTitre", posts.get(position).get("titre"));
                myIntent.putExtra("preloadImage", posts.get(position).get("image"));
                startActivity(myIntent); // Lancement de la classe
            }
        });
        // The scroll listener gets the same posts list and adapter, so pages it loads land in the
        // list shown here.
        listView.setOnScrollListener(new InfiniteScrollListener(posts, postAdapter, this)); // Permet de charger automatiquement les articles au fur et à mesure du scroll

        // Assigned before the first PostLoader starts because showPosts touches progressBar when
        // it completes.
        progressBar = (ProgressBar) findViewById(R.id.superload);
        // refreshRequested is still false here, so the first results are appended to the empty
        // list.
        new PostLoader(refreshRequested).execute(new String[]{currentUrl}); // Désérialisation du flux et création d'HashMap qui vont servir de posts

        // Subtitle rules: a custom URL shows recents and a favorites URL shows favorites, whatever
        // the title extra. Otherwise the extra wins, and without it the first menu title is used.
        if (currentUrl.contains("/" + getString(R.string.api_url_custom)))
            title = getString(R.string.recents);
        else {
            if (currentUrl.contains("/" + getString(R.string.api_url_fav)))
                title = getString(R.string.favorites);
            else if (!hasTitleExtra)
                title = menuTitles[selectedIndex];
        }
        if (toolbar != null) {
            toolbar.setTitle(prefs.getString("app_name_"));
            toolbar.setSubtitle(title);
        }


        // Configuration Google Analytics
        if (!userAgent.equals("")) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // Queued hits are sent every 1800 seconds, that is every 30 minutes.
            analytics.setLocalDispatchPeriod(1800);
            analyticsTracker = analytics.newTracker(userAgent);
            analyticsTracker.a(true);
            analyticsTracker.setScreenName(title);
            analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // A non-empty admob_float is used as the banner ad unit id. The banner goes into the
        // floatingbar container.
        if (!prefs.getString("admob_float").equals("")) {
            final AdView adView = new AdView(this); // Création d'une vue pour le bandeau
            adView.setAdSize(AdSize.g); // Définition de la taille
            adView.setAdUnitId(prefs.getString("admob_float")); // Renseignement de l'ID
            final AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request); // Lancement de la requête
            findViewById(R.id.floatingbar).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.floatingbar)).addView(adView);
            // On ajoute une marge en bas pour laisser la place au bandeau
            final RelativeLayout loadingLayout = (RelativeLayout) findViewById(R.id.loading);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) loadingLayout.getLayoutParams();
            // setMargins takes pixels, so the bottom margin is 90 px, not dp; left, top and right
            // are kept unchanged.
            p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, 90);
            loadingLayout.setLayoutParams(p);

        }

        refreshMenuStyles();
        // Captured after styling, so onResume can put back this activity's highlight after another
        // screen has changed the shared pref.
        savedItemId = prefs.getInt("currentitem");


        final String projectId = prefs.getString("projectid");

        // The prompt is skipped when it was already asked, when Play Services is unavailable or
        // when no project id is set. pushasked is written before the dialog opens, so the question
        // is asked at most once even if the dialog is dismissed.
        if (prefs.getString("pushasked").equals("true") || !isPlayServicesAvailable() || projectId.equals("")) {
        } else {
            prefs.put("pushasked", "true");

            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setPositiveButton(getString(R.string.pushy), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Accepting starts PushRegisterTask with the register endpoint, project id and
                    // GCM instance. pushenabled becomes 1 right away, without waiting for the task
                    // to finish.
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    final String id = prefs.getString("projectid");
                    //Enregistrement auprès de Google
                    PushRegisterTask cregistration = new PushRegisterTask(prefs.getString("mainUrl") + getString(R.string.api_url_register), id, getApplicationContext(), gcm, true);
                    cregistration.execute();
                    prefs.put("pushenabled", 1);
                }
            });
            builder2.setNegativeButton(getString(R.string.pushn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining posts to both the unregister and fakeregister endpoints, then
                    // records pushenabled 0.
                    new UserIdPoster(prefs.getString("mainUrl") + getString(R.string.api_url_unregister), getApplicationContext()).execute();
                    new DeviceIdPoster(prefs.getString("mainUrl") + getString(R.string.api_url_fakeregister), getApplicationContext()).execute();
                    prefs.put("pushenabled", 0);

                }
            });
            builder2.setTitle(getString(R.string.pusht));
            builder2.show();
        }

    }


    @Override
    /**
     * Création du menu en haut à droite dans l'ActionBar
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        // Three outcomes. Under the hosted-site prefix, only the featured item is added, when
        // feat_form is set. Otherwise, without clean_menu, a menu with or without search is
        // inflated first. With clean_menu, nothing is added and true is returned.
        if (prefs.getString("mainUrl").contains("http://hosted.example/site/")) {
            final String featForm = prefs.getString("feat_form");
            final String featFormIcon = prefs.getString("feat_form_icon");
            if (featForm.equals("")) {


            } else {
                final int resID = activity.getResources().getIdentifier(featFormIcon, "drawable", activity.getPackageName());
                // Id 200 is the value onOptionsItemSelected matches for the featured item.
                MenuItem spicon = menu.add(0, 200, 0, "").setIcon(resID);
                spicon.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                // The menu is empty before the add in this branch, so index 0 is the featured item
                // being tinted white.
                menu.getItem(0).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }




            return super.onCreateOptionsMenu(menu);
        } else if (!getIntent().getBooleanExtra("clean_menu", false)) {
            MenuInflater inflater = getMenuInflater();
            int featuredIndex;
            // featuredIndex is the position the added item is expected to take: 1 after inflating
            // the search menu, 0 after menu_nosearch.
            if (prefs.getString("show_search").equals("1")){featuredIndex = 1;
                inflater.inflate(R.menu.menu, menu);

                SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                MenuItem searchItem = menu.findItem(R.id.search);
                SearchView searchView = (SearchView) searchItem.getActionView();
                // Binds the SearchView to SearchableActivity's searchable configuration, so
                // submitted queries are sent to that activity.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, SearchableActivity.class)));
                searchView.setQueryHint(getString(R.string.hint));

            }
else {featuredIndex=0;
                inflater.inflate(R.menu.menu_nosearch, menu);
            }

            final String featForm = prefs.getString("feat_form");
            final String featFormIcon = prefs.getString("feat_form_icon");

            if (featForm.equals("")) {


            } else {
                final int resID = activity.getResources().getIdentifier(featFormIcon, "drawable", activity.getPackageName());
                MenuItem spicon = menu.add(0, 200, 0, "").setIcon(resID);
                spicon.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menu.getItem(featuredIndex).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
        }
        return true;
    }

    @Override
    /**
     * Gestion du bouton retour et de l'élément mis en avant
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The up arrow appears in clean_menu mode; it closes this screen with no transition
        // animation.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(0, 0);
            return true;
        } else if (id == 200) {
            // feat_form_type is mapped to a number and then dispatched; unknown types map to -1,
            // which does nothing but still returns true.
            int categoryreal = 0;
            switch (prefs.getString("feat_form_type")) {
                case "link":
                    categoryreal = 1;
                    break;
                case "form":
                    categoryreal = 0;
                    break;
                case "cat":
                    categoryreal = 2;
                    break;
                case "page":
                    categoryreal = 3;
                    break;
                default:
                    categoryreal =-1;
                    break;
            }

            switch (categoryreal) {
                default:

                    break;
                case 0:
                    Intent i = new Intent(this, FormActivity.class);
                    i.putExtra("preloadTitre", prefs.getString("feat_form_title"));
                    i.putExtra("ID", prefs.getString("feat_form"));
                    startActivity(i);
                    break;
                case 1:
                    // This case applies only when R.string.site is empty. The wpappninjalaunch
                    // query parameter becomes the new mainUrl and mainUrl_visuel, version is
                    // cleared, and StartActivity restarts in a fresh task with load and onapp set.
                    if (prefs.getString("feat_form").contains("wpappninjalaunch") && getString(R.string.site).equals("")) {


                        Uri deeplink = Uri.parse(prefs.getString("feat_form"));
                        String theparam = deeplink.getQueryParameter("wpappninjalaunch");
                        prefs.put("mainUrl", theparam);
                        prefs.put("mainUrl_visuel", theparam);
                        prefs.put("version", "");


                        Intent ih = new Intent(this, StartActivity.class);

                        ih.putExtra("load", true);
                        ih.putExtra("onapp", true);
                        ih.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        finish();
                        startActivity(ih);
                    } else {
                        if (prefs.getString("all_link_browser").equals("1")) {
                            if (!prefs.getString("feat_form").startsWith("http")) {
                                Intent newintent = new Intent(Intent.ACTION_VIEW);
                                newintent.setData(Uri.parse(prefs.getString("feat_form")));
                                startActivity(newintent);
                            } else {
                                Intent i1 = new Intent(this, FormActivity.class);
                                i1.putExtra("permalink", prefs.getString("feat_form"));
                                startActivity(i1);
                            }
                        } else {
                            Intent newintent = new Intent(Intent.ACTION_VIEW);
                            newintent.setData(Uri.parse(prefs.getString("feat_form")));
                            startActivity(newintent);
                        }
                    }

                    break;
                case 2:
                    Intent ie = new Intent(this, StartActivity.class);
                    // Integer.parseInt throws NumberFormatException when feat_form is not a whole
                    // number.
                    ie.putExtra("PAGE_ID", Integer.parseInt(prefs.getString("feat_form")));
                    startActivity(ie);
                    break;
                case 3:
                    Intent myIntent = new Intent(this, ReadPostActivity.class); // Instructions pour passer l'article à afficher
                    myIntent.putExtra("ID", prefs.getString("feat_form")); // ID de l'article
                    myIntent.putExtra("isPage", "1");
                    myIntent.putExtra("preloadTitre", prefs.getString("feat_form_title"));
                    startActivity(myIntent); // Lancement de la classe
                    break;
            }


            return true;
        }

        return super.onOptionsItemSelected(item); // forward any unhandled events up
    }

    @Override
    /**
     * Method appelé avant que menu soit affiché
     */
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // With clean_menu, the superclass preparation is skipped and true is returned, so the menu
        // is still shown.
        return getIntent().getBooleanExtra("clean_menu", false) ? true : super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar is made visible and recoloured on every resume, including the first one
        // after onCreate.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.getBackground().setAlpha(255);
            toolbar.setBackgroundColor(Color.parseColor(primaryColor));
        }

        // The flag is cleared before restarting, and the rest of this method still runs on the
        // finishing instance.
        if (reloadOnResume) {
            reloadOnResume = false;
            Intent intent = getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(intent);
        }


        // Restores the highlight captured in onCreate. This undoes values such as -200 or a
        // category position written while away.
        if(savedItemId!=-1000)
            prefs.put("currentitem",savedItemId);


        refreshMenuStyles();
        // Redraws the post rows on every return to this screen.
        postAdapter.notifyDataSetChanged();

        if (getString(R.string.site).equals("")) {
        }
    }


    /**
     * Flags a reload for the next onResume, opens HideActivity and briefly lights the settings
     * row.
     */
    public void openCommentForm(View view) {
        reloadOnResume = true;
        Intent myIntent = new Intent(this, HideActivity.class);
        startActivity(myIntent);
        restoreCurrentItemAfterDelay();
    }

    /**
     * Same flow as openCommentForm, with an extra restyle before the pref is changed.
     */
    public void ouvrirFlux(View view) {
        refreshMenuStyles();
        reloadOnResume = true;
        Intent myIntent = new Intent(this, HideActivity.class);
        startActivity(myIntent);
        restoreCurrentItemAfterDelay();


    }


    ///
    /// PostLoader permet de lister les articles depuis l'API
    ///
    private class PostLoader extends AsyncTask {

        /**
         * Decides whether showPosts empties posts before adding. It is true for swipe refresh and
         * equals refreshRequested for the startup and category loads.
         */
        final Boolean forceRefresh;

        public PostLoader(Boolean forceRefresh) {

            this.forceRefresh = forceRefresh;
        }

        protected JSONObject loadJson(String... urls) {
            // Only the first URL is fetched. ConfigFetcher's JSONObject, or null, goes to
            // onPostExecute.
            return new ConfigFetcher(ListActivity.this.activity).fetch(urls[0]);
        }

        protected void showPosts(JSONObject result) {
            // DataSyncer.sync runs on the UI thread after every load, even when the result is
            // null.
            new DataSyncer(ListActivity.this.activity).sync();

            try {
                // With a null result nothing visible changes. The spinner and refresh indicator
                // keep their state, and loadMoreAllowed stays false.
                if (result != null) {
                    if (forceRefresh) {
                        posts.clear();
                        postAdapter.highlightedIndex = -1;
                        postAdapter.notifyDataSetChanged();
                    }
                    // Each element of the "data" array must carry all eight keys, or getString
                    // throws. The catch then stops the loop; rows added before the failure stay in
                    // posts, but the visibility updates below are skipped.
                    JSONArray parent = result.getJSONArray("data");
                    int i = 0;
                    for (i = 0; i < parent.length(); i++) {
                        JSONObject article = parent.getJSONObject(i); // On récupéré l'article en cours dans on JSON
                        String id = article.getString("id");
                        String titre = article.getString("titre");
                        String texte = article.getString("texte");
                        String image = article.getString("image");
                        String cat = article.getString("cat");
                        String sticky = article.getString("sticky");
                        String maxID = article.getString("maxID");
                        String backgroundColor = article.getString("backgroundColor");
                        final HashMap<String, String> kv = new HashMap<String, String>();
                        kv.put("id", id);
                        kv.put("titre", titre);
                        kv.put("texte", texte);
                        kv.put("image", image);
                        kv.put("cat", cat);
                        kv.put("sticky", sticky);
                        kv.put("maxID", maxID);
                        kv.put("backgroundColor", backgroundColor);
                        posts.add(kv); // On ajoute l'article à la liste
                    }
                    TextView noresult = (TextView) findViewById(R.id.noresult);
                    // i counts only this response's articles. An empty response therefore hides
                    // the list and shows the no-result text even when posts still holds earlier
                    // entries.
                    if (i > 0) {
                        // S'il y a des résultats
                        if (noresult != null)
                            noresult.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        postAdapter.notifyDataSetChanged();
                    } else {
                        // S'il n'y a pas de résultat
                        if (noresult != null)
                            noresult.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                    }
                    // Paging is re-enabled after both empty and non-empty results.
                    allowLoadMore();
                }
            } catch (JSONException e) {
                // Malformed JSON is only logged; the screen stays as it was when the exception was
                // thrown.
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Callers pass a String[] as the varargs array, so at runtime params is that String[]
            // and the cast succeeds. This runs on a background thread.
            return loadJson((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread, which is why showPosts can touch views directly.
            showPosts((JSONObject) result);
        }
    }

}
