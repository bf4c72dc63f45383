package agency.aic.wpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.widget.ExpandableListView;
import android.widget.ListView;

import appa19agencysfr.wpapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends SiteTest {

    @Test
    public void firstStartLandsOnThePostListWithTheSiteMenu() {
        ListActivity list = launch(ListActivity.class, firstStart());
        ListView posts = list.findViewById(R.id.main_content);
        waitFor(() -> posts.getAdapter().getCount() > 0);
        assertEquals(10, posts.getAdapter().getCount());
        ExpandableListView drawer = list.findViewById(R.id.RecyclerView);
        assertEquals("News", drawer.getExpandableListAdapter().getChild(0, 0));
        assertEquals("Demo Site", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle());
    }
}
