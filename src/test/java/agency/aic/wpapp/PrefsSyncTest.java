/*
 * Robolectric tests of where settings are stored and how the kept feed and the site configuration
 * follow the server. The settings screen must write to the preference files that the push service
 * reads. A list loaded once must still show its posts after the server stops, and pull-to-refresh
 * must fetch the list again. Configuration changes show up only at a later start: a list load
 * first clears the saved "version", and the next first start then reads the new configuration. A
 * deep link can point the app at a second server, which brings in that site's own configuration.
 */
package agency.aic.wpapp;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import appa19agencysfr.wpapp.R;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class PrefsSyncTest extends SiteTest {

    static ListView posts(ListActivity list) {
        ListView view = list.findViewById(R.id.main_content);
        // Waits only for some rows, not for a particular page.
        waitFor(() -> view.getAdapter().getCount() > 0);
        return view;
    }

    static String firstTitle(ListView view) {
        // Reads the "titre" field of the top row, which is the newest post.
        return ((Map<?, ?>) view.getAdapter().getItem(0)).get("titre").toString();
    }

    /** A start through the deep link naming the site at baseUrl; returns the home screen's intent. */
    Intent startOn(String baseUrl) {
        // The deep link with a "baseurl" extra makes StartActivity start StartActivity again. That
        // second start is then run and its started intent is the home screen.
        launch(StartActivity.class, deepLink().putExtra("baseurl", baseUrl));
        launch(StartActivity.class, nextStarted());
        return nextStarted();
    }

    /** Waits until a list load's DataSyncer has marked the configuration for reloading. */
    void waitForReloadDue() {
        // A fresh AppPrefs is read on each poll, so the wait sees the write as soon as it is
        // stored.
        waitFor(() -> new AppPrefs(app).getString("version").isEmpty());
    }

    @Test
    public void settingsAreWrittenWhereThePushServiceReadsThem() {
        firstStart();
        HideActivity hide = launch(HideActivity.class, new Intent(app, HideActivity.class));
        hide.findViewById(R.id.vibreur).performClick();
        // The category checkboxes have the category ids as view ids, so ids 5 and 7 tick those two
        // categories.
        hide.findViewById(R.id.add_cat).findViewById(5).performClick();
        hide.findViewById(R.id.add_cat).findViewById(7).performClick();
        assertEquals(1, app.getSharedPreferences("vibreur", MODE_PRIVATE).getInt("vibreur", 0));
        // Each excluded id is wrapped in '!' and the ids are joined in click order, so 5 then 7
        // gives "!5!!7!".
        assertEquals("!5!!7!", app.getSharedPreferences("EXCLUDE_CAT", MODE_PRIVATE).getString("EXCLUDE_CAT", ""));
    }

    @Test
    public void theKeptFeedShowsWhenTheSiteIsDown() {
        Intent home = firstStart();
        posts(launch(ListActivity.class, home));
        site.stop();
        // The second launch runs after the server has stopped, yet it shows the same 10 rows with
        // post 25 first, taken from the kept feed.
        ListView view = posts(launch(ListActivity.class, home));
        assertEquals(10, view.getAdapter().getCount());
        assertEquals("Post 25: Gallery of the old town", firstTitle(view));
    }

    @Test
    public void pullToRefreshDownloadsTheListAgain() throws Exception {
        ListActivity list = launch(ListActivity.class, firstStart());
        ListView view = posts(list);
        site.data().getJSONArray("posts").put(new JSONObject().put("id", "30").put("titre", "Post 30: Late news")
                .put("texte", "<p>Late.</p>").put("image", "").put("cat", "3"));
        // SwipeRefreshLayout has no getter for its listener, so the test reads the private field
        // and calls onRefresh as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.findViewById(R.id.activity_main_swipe_refresh_layout))).onRefresh();
        waitFor(() -> view.getAdapter().getCount() > 0 && firstTitle(view).equals("Post 30: Late news"));
        // Post 30 becomes the newest of 26 posts, but the refresh still shows one page of 10
        // rather than adding rows.
        assertEquals(10, view.getAdapter().getCount());
    }

    @Test
    public void aNewVersionAppLoadsTheNewConfigurationAtTheNextStart() throws Exception {
        Intent home = firstStart();
        posts(launch(ListActivity.class, home));
        site.data().getJSONArray("config").getJSONObject(0).put("version_app", "2").put("appname", "Renamed Site");
        site.data().getJSONArray("menu").getJSONObject(1).put("name", "Sport, Games");
        // This second load runs against the changed version and is what clears the saved
        // "version"; the screen opened here still uses the old configuration.
        posts(launch(ListActivity.class, home));
        waitForReloadDue();
        ListActivity list = launch(ListActivity.class, firstStart());
        assertEquals("Renamed Site", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle());
        ExpandableListAdapter drawer = ((ExpandableListView) list.findViewById(R.id.RecyclerView)).getExpandableListAdapter();
        assertEquals("Sport, Games", drawer.getChild(0, 1));
        // Only menu entry 1 was renamed; entry 2 keeps its name "Culture", showing the drawer was
        // rebuilt from the new menu.
        assertEquals("Culture", drawer.getChild(0, 2));
    }

    @Test
    public void anotherSiteGetsItsOwnConfigurationAtTheNextStart() throws Exception {
        firstStart();
        SiteServer other = new SiteServer(0);
        try {
            other.data().getJSONArray("config").getJSONObject(0).put("appname", "Other Site");
            // Loading a list on the other site makes its data sync clear the version, and the next
            // start through the same link then reads "Other Site".
            posts(launch(ListActivity.class, startOn(other.baseUrl())));
            waitForReloadDue();
            ListActivity list = launch(ListActivity.class, startOn(other.baseUrl()));
            assertEquals("Other Site", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle());
        } finally {
            // Stopping the second server in finally keeps it from outliving a failed assertion.
            other.stop();
        }
    }
}
