/*
 * Robolectric tests of the post screen opened from the home list. They cover title, header image
 * and a body whose inline image is shown through a PlaceholderDrawable, the favourite star adding
 * and removing the post from the favourites list, and the font size chosen in the settings. They
 * also cover a post the site no longer has, which keeps its preloaded title, and an inline image
 * cut off during its first download. The list field is shared state: openNewestPost or the test
 * sets it, and tapNewest, openFavourites and the settings route all act on it.
 */
package agency.aic.wpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import appa19agencysfr.wpapp.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadPostTest extends SiteTest {
    /**
     * The list must be set before tapNewest or openFavourites is called.
     */
    ListActivity list;

    /** First start, then a tap on the newest post (25) of the home list. */
    ReadPostActivity openNewestPost() {
        list = launch(ListActivity.class, firstStart());
        return tapNewest();
    }

    ReadPostActivity tapNewest() {
        ListView posts = list.findViewById(R.id.main_content);
        waitFor(() -> posts.getAdapter().getCount() > 0);
        // Row 0 is the newest post, 25.
        shadowOf(posts).performItemClick(0);
        return launch(ReadPostActivity.class, nextStarted());
    }

    static TextView body(ReadPostActivity read) {
        return read.findViewById(R.id.read_body);
    }

    static String title(ReadPostActivity read) {
        return ((TextView) read.findViewById(R.id.read_title)).getText().toString();
    }

    @Test
    public void aTappedPostShowsItsTitleImageAndBodyWithItsInlineImage() {
        ReadPostActivity read = openNewestPost();
        assertEquals("Post 25: Gallery of the old town", title(read));
        waitFor(() -> body(read).getText().toString().contains("Pictures from the old town."));
        ImageView image = read.findViewById(R.id.read_image);
        waitFor(() -> image.getVisibility() == View.VISIBLE);
        ImageSpan[] spans = ((Spanned) body(read).getText()).getSpans(0, body(read).length(), ImageSpan.class);
        // The inline image is shown through a PlaceholderDrawable whose drawable field is filled
        // once the image has loaded.
        PlaceholderDrawable inline = (PlaceholderDrawable) spans[0].getDrawable();
        waitFor(() -> inline.drawable != null);
        // Non-zero bounds show the span was sized to the loaded image.
        assertTrue(inline.getBounds().width() > 0 && inline.getBounds().height() > 0);
    }

    /** The favourites row of the drawer, as far as the list it opens; returns that list's view once loaded. */
    ListView openFavourites() {
        // Passing null stands in for the tapped view, as the drawer row would call it.
        list.favoris(null);
        launch(StartActivity.class, nextStarted());
        ListActivity favs = launch(ListActivity.class, nextStarted());
        // The loader turning GONE marks the end of loading even when the list is empty, so the
        // test does not wait on a row count.
        waitFor(() -> favs.findViewById(R.id.superload).getVisibility() == View.GONE);
        return favs.findViewById(R.id.main_content);
    }

    @Test
    public void theStarAddsThePostToTheFavouritesListAndRemovesIt() {
        ReadPostActivity read = openNewestPost();
        Toolbar toolbar = read.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.favori, 0);
        ListView favs = openFavourites();
        assertEquals(1, favs.getAdapter().getCount());
        assertEquals("25", ((Map<?, ?>) favs.getAdapter().getItem(0)).get("id"));

        // A second tap on the star removes the post, and a freshly opened favourites list shows 0
        // rows.
        toolbar.getMenu().performIdentifierAction(R.id.favori, 0);
        assertEquals(0, openFavourites().getAdapter().getCount());
    }

    @Test
    public void theFontSizeChosenInTheSettingsSetsTheBodysTextSize() {
        float normal = body(openNewestPost()).getTextSize();
        list.ouvrirFlux(null);
        HideActivity settings = launch(HideActivity.class, nextStarted());
        ((Spinner) settings.findViewById(R.id.policesize)).setSelection(4);
        waitFor(() -> new AppPrefs(app).getString("readsize").equals("verybig"));
        // The post is opened again so that the new size is read when the screen starts.
        assertTrue(body(tapNewest()).getTextSize() > normal);
    }

    @Test
    public void aPostTheSiteLacksKeepsThePreloadedTitleAndShowsTheErrorMessage() throws Exception {
        list = launch(ListActivity.class, firstStart());
        ListView posts = list.findViewById(R.id.main_content);
        waitFor(() -> posts.getAdapter().getCount() > 0);
        // The data object's lock is held during removal so the change does not interleave with
        // code that reads it under the same lock.
        synchronized (site.data()) {
            // Index 24 is post 25. It is removed after the list has loaded, so the row is still
            // there but the post request now fails.
            site.data().getJSONArray("posts").remove(24);
        }
        ReadPostActivity read = tapNewest();
        waitFor(() -> body(read).length() > 0);
        assertEquals("This content is not available.", body(read).getText().toString());
        // The body shows the error message while the title keeps the value passed in the tap's
        // intent.
        assertEquals("Post 25: Gallery of the old town", title(read));
    }

    @Test
    public void anInlineImageCutOffPartwayIsDownloadedAgainOnTheNextRead() {
        // inline.png is cut off partway the first time it is served, so only the first read gets a
        // broken image.
        site.cutOnce.add("inline.png");
        ReadPostActivity first = openNewestPost();
        waitFor(() -> body(first).getText().toString().contains("Pictures from the old town."));
        ReadPostActivity read = tapNewest();
        waitFor(() -> body(read).getText().toString().contains("Pictures from the old town."));
        ImageSpan[] spans = ((Spanned) body(read).getText()).getSpans(0, body(read).length(), ImageSpan.class);
        PlaceholderDrawable inline = (PlaceholderDrawable) spans[0].getDrawable();
        // The second read must end with a loaded image, which means the partial file from the
        // first read was not reused.
        waitFor(() -> inline.drawable != null);
    }
}
