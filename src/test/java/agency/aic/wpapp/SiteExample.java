package agency.aic.wpapp;

import android.support.v7.widget.Toolbar;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ExpandableListView;

import appa19agencysfr.wpapp.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on the site stand-in, with Robolectric as the Android host, and prints what the
 * home screen shows. Run it with: mvn -B test -Dtest=SiteExample (plain mvn test leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class SiteExample extends SiteTest {

    @Test
    public void showTheHomeScreen() {
        System.out.println("Site stand-in at " + site.baseUrl());
        ListActivity home = launch(ListActivity.class, firstStart());
        ListView list = home.findViewById(R.id.main_content);
        waitFor(() -> list.getAdapter().getCount() > 0);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        System.out.println("Title:    " + toolbar.getTitle());
        System.out.println("Subtitle: " + toolbar.getSubtitle());
        ListAdapter posts = list.getAdapter();
        for (int i = 0; i < posts.getCount(); i++) {
            System.out.println("  post  " + ((Map<?, ?>) posts.getItem(i)).get("titre"));
        }
        ExpandableListAdapter drawer = ((ExpandableListView) home.findViewById(R.id.RecyclerView)).getExpandableListAdapter();
        System.out.println("Drawer:   " + drawer.getGroup(0));
        for (int i = 0; i < drawer.getChildrenCount(0); i++) {
            System.out.println("  entry " + drawer.getChild(0, i));
        }
    }
}
