package agency.aic.wpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import appa19agencysfr.wpapp.R;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends SiteTest {

    private JSONObject config() throws Exception {
        return site.data().getJSONArray("config").getJSONObject(0);
    }

    /**
     * Posts arrive from a background task, so this waits for rows (waitFor fails after 15 seconds)
     * before counting.
     */
    private static int shownPosts(ListActivity list) {
        ListView posts = list.findViewById(R.id.main_content);
        waitFor(() -> posts.getAdapter().getCount() > 0);
        return posts.getAdapter().getCount();
    }

    @Test
    public void firstStartLandsOnThePostListWithTheSiteMenu() {
        ListActivity list = launch(ListActivity.class, firstStart());
        assertEquals(10, shownPosts(list));
        ExpandableListView drawer = list.findViewById(R.id.RecyclerView);
        assertEquals("News", drawer.getExpandableListAdapter().getChild(0, 0));
        assertEquals("Demo Site", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void aCategoryAsHomePageOpensThatCategory() throws Exception {
        // A home page of "cat_5" must open category 5's list under the site address and show
        // home_title as subtitle.
        config().put("home_page", "cat_5").put("home_title", "Sport");
        ListActivity list = launch(ListActivity.class, firstStart());
        assertEquals(site.baseUrl() + "api/bycat/5/", list.currentUrl);
        assertEquals("Sport", ((Toolbar) list.findViewById(R.id.toolbar)).getSubtitle());
        assertEquals(8, shownPosts(list));
    }

    @Test
    public void splashAdsThatNeverLoadStillReachTheHomeScreen() throws Exception {
        config().put("third_party_admob_splash", "splash-unit").put("third_party_adbuddiz", "publisher-key");
        assertEquals(ListActivity.class.getName(), firstStart().getComponent().getClassName());
    }

    @Test
    public void anUnreachableSiteAsksForTheAddressAndStartsAgainWithIt() throws Exception {
        // Binding port 0 gets a free port; closing the socket leaves it refusing connections.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        launch(StartActivity.class, deepLink().putExtra("baseurl", "http://127.0.0.1:" + closedPort + "/"));
        // The restarted StartActivity fails to load the configuration and shows the address
        // dialog.
        launch(StartActivity.class, nextStarted());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        editText(dialog.getWindow().getDecorView()).setText(site.baseUrl());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Accepting the dialog starts StartActivity again, which this time loads the configuration
        // and starts ListActivity.
        launch(StartActivity.class, nextStarted());
        assertEquals(10, shownPosts(launch(ListActivity.class, nextStarted())));
    }

    @Test
    public void aRelaunchFromInsideTheAppWithNoSiteAsksForTheAddress() {
        launch(StartActivity.class, new Intent(app, StartActivity.class).putExtra("load", true).putExtra("onapp", true));
        assertEquals("", new AppPrefs(app).getString("mainUrl"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Depth-first search of the view tree for the dialog's first EditText; null when there is
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
