/*
 * Robolectric tests of the post list screen against the data served by the inherited site server.
 * The tests cover the newest-first first page, filtering and highlighting by drawer category,
 * paging on scroll until an empty page arrives, search results, an empty favourites list, and
 * opening a post. Each test edits site.data() before or during a launch to shape what the list
 * receives. It then reads rows back through the adapter with the helpers loaded, id and subtitle,
 * and drives paging with scrollToEnd.
 */
package agency.aic.wpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import appa19agencysfr.wpapp.R;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostListTest extends SiteTest {

    /** Launches the list screen and waits for its first page. */
    static ListView loaded(ListActivity list) {
        ListView posts = list.findViewById(R.id.main_content);
        // Returns only when the adapter has rows and its loadMoreAllowed flag is set, so a test
        // never starts scrolling while that flag is still off.
        waitFor(() -> posts.getAdapter().getCount() > 0 && ((PostListAdapter) posts.getAdapter()).loadMoreAllowed);
        return posts;
    }

    static String id(ListView posts, int position) {
        // Each adapter item is a map of post fields; its "id" value is compared as a string, e.g.
        // "25" for the newest post.
        return ((HashMap<?, ?>) posts.getAdapter().getItem(position)).get("id").toString();
    }

    static String subtitle(ListActivity list) {
        return ((Toolbar) list.findViewById(R.id.toolbar)).getSubtitle().toString();
    }

    /** Scrolls to the end as the ListView reports it, then waits until every page task so far has finished. */
    static void scrollToEnd(ListView posts) {
        int total = posts.getAdapter().getCount();
        // These arguments put the last visible row at total - 1. With 10 rows that is first
        // visible 7, 3 visible, total 10, which is the end of the list.
        shadowOf(posts).getOnScrollListener().onScroll(posts, total - 3, 3, total);
        // A one-element array lets the anonymous task set the flag from inside its callback.
        boolean[] done = {false};
        // AsyncTask.execute runs one task at a time, so this one ends after the page loader.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) {
                return null;
            }

            protected void onPostExecute(Void v) {
                done[0] = true;
            }
        }.execute();
        waitFor(() -> done[0]);
    }

    @Test
    public void recentPostsAreListedWithTitleExcerptImageAndColour() throws Exception {
        // Index 24 is the 25th post in the array, which the list shows first as id 25. The colour
        // is set before launch so that the first load already carries it.
        site.data().getJSONArray("posts").getJSONObject(24).put("backgroundColor", "#FFEEAA");
        ListView posts = loaded(launch(ListActivity.class, firstStart()));
        assertEquals("25", id(posts, 0));
        View row = posts.getAdapter().getView(0, null, posts);
        assertEquals("Post 25: Gallery of the old town", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Pictures from the old town. More to come.", ((TextView) row.findViewById(R.id.row_excerpt)).getText().toString());
        assertEquals(Color.parseColor("#FFEEAA"), ((ColorDrawable) row.getBackground()).getColor());
        ImageView image = row.findViewById(R.id.row_image);
        // The row image arrives after the row is built, so the test waits for a bitmap instead of
        // asserting at once.
        waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
    }

    @Test
    public void aDrawerCategoryListsThatCategoryAndIsHighlighted() {
        ListActivity list = launch(ListActivity.class, firstStart());
        ListView posts = loaded(list);
        ExpandableListView drawer = list.findViewById(R.id.RecyclerView);
        // Flat positions: header 0, the group 1, then its entries (News, Sport, ...).
        drawer.performItemClick(null, 3, 1);
        // The test waits for post 23 at the top because the list still shows the earlier page
        // until the category's page replaces it; 23 is the newest post in category 5.
        waitFor(() -> posts.getAdapter().getCount() > 0 && id(posts, 0).equals("23"));
        // Category 5 holds exactly 8 posts, which is less than one page, so every row must carry
        // "cat" 5.
        assertEquals(8, posts.getAdapter().getCount());
        for (int i = 0; i < 8; i++)
            assertEquals("5", ((HashMap<?, ?>) posts.getAdapter().getItem(i)).get("cat"));
        assertEquals("Sport", subtitle(list));
        // Child 1 of group 0 is the Sport entry that was clicked and child 0 is News. Only the
        // chosen entry gets the accent colour, while the others keep the grey text and their icon.
        View sport = drawer.getExpandableListAdapter().getChildView(0, 1, false, null, drawer);
        View news = drawer.getExpandableListAdapter().getChildView(0, 0, false, null, drawer);
        assertEquals(Color.parseColor("#0077c2"), ((TextView) sport.findViewById(R.id.menu_text)).getCurrentTextColor());
        assertEquals(Color.parseColor("#555555"), ((TextView) news.findViewById(R.id.menu_text)).getCurrentTextColor());
        assertNotNull(((ImageView) news.findViewById(R.id.menu_icon)).getDrawable());
    }

    @Test
    public void scrollingToTheEndAddsPagesUntilAnEmptyOne() throws Exception {
        ListView posts = loaded(launch(ListActivity.class, firstStart()));
        scrollToEnd(posts);
        // The first page holds posts 25 down to 16 and the second adds 15 down to 6, so row 10 is
        // post 15.
        assertEquals(20, posts.getAdapter().getCount());
        assertEquals("15", id(posts, 10));
        scrollToEnd(posts);
        scrollToEnd(posts);
        // The third page has only posts 5 to 1, which brings the total to 25; the fourth page
        // comes back empty.
        assertEquals(25, posts.getAdapter().getCount());
        // The empty page after post 1 ends the list: a post appearing later is not asked for.
        site.data().getJSONArray("posts").put(new JSONObject().put("id", "0").put("titre", "Late").put("texte", "")
                .put("image", "").put("cat", "3"));
        scrollToEnd(posts);
        assertEquals(25, posts.getAdapter().getCount());
    }

    @Test
    public void aSearchListsTheMatchingPosts() {
        firstStart();
        // The search screen hands the query on by starting a ListActivity; nextStarted picks up
        // that intent so the test can launch it.
        launch(SearchableActivity.class, new Intent(app, SearchableActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "at the harbour"));
        ListActivity list = launch(ListActivity.class, nextStarted());
        ListView posts = loaded(list);
        assertEquals(2, posts.getAdapter().getCount());
        assertEquals("18", id(posts, 0));
        // Only posts 18 and 4 match the query, and they are listed newest first.
        assertEquals("4", id(posts, 1));
        assertEquals("at the harbour", subtitle(list));
    }

    @Test
    public void anEmptyFavouritesListShowsNoResult() {
        ListActivity home = launch(ListActivity.class, firstStart());
        home.findViewById(R.id.favoriitem).performClick();
        // Tapping the favourites item starts StartActivity first, and its start is what leads to
        // the list.
        launch(StartActivity.class, nextStarted());
        ListActivity list = launch(ListActivity.class, nextStarted());
        View noresult = list.findViewById(R.id.noresult);
        waitFor(() -> noresult.getVisibility() == View.VISIBLE);
        // With no favourites, the no-result view is shown and the list is hidden with an empty
        // adapter.
        assertEquals(View.GONE, list.findViewById(R.id.main_content).getVisibility());
        assertEquals(0, ((ListView) list.findViewById(R.id.main_content)).getAdapter().getCount());
    }

    @Test
    public void tappingAPostOpensItWithItsId() {
        ListView posts = loaded(launch(ListActivity.class, firstStart()));
        // Position 2 is post 23, after posts 25 and 24.
        posts.performItemClick(null, 2, 2);
        Intent read = nextStarted();
        assertEquals(ReadPostActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("23", read.getStringExtra("ID"));
        // The post's title is passed along as preloadTitre, so the reading screen can show it
        // before the post itself loads.
        assertEquals("Post 23: Weather warning issued", read.getStringExtra("preloadTitre"));
    }
}
