/*
 * Builds the reading screen in onCreate. It picks the theme style before inflating the layout,
 * applies the stored font size, shows the Intent's preloaded title and image, then starts
 * PostLoader. PostLoader and ImageLoader fetch off the main thread and fill the views when they
 * finish. imageShown, shared by both paths, keeps the image from being requested twice. The
 * favourite state lives only in the FAVORIS string, which isFavori reads and the star's handler
 * rewrites.
 */
package agency.aic.wpapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import appa19agencysfr.wpapp.R;

/**
 * Shows one post or page: the title and image passed in the Intent at once, then the post's HTML
 * from the site (mainUrl + api_url_read + ID + "/") at the font size chosen in the settings.
 * The toolbar's star adds the post to or removes it from the favourites ("FAVORIS", ids as "!id!").
 */
public class ReadPostActivity extends AppCompatActivity {

    private AppPrefs prefs;
    private String postId;
    private boolean imageShown = false;
    private TextView titleView;
    private TextView bodyView;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AppPrefs(this);

        // The style name is built from the night mode and the theme, e.g. "AppTheme.night.Vert";
        // an unknown theme falls back to the plain day or night style.
        String theme = prefs.getString("theme");
        boolean night = prefs.getInt("NIGHTMODE") != 0;
        String name = "AppTheme." + (night ? "night" : "dayy")
                + (theme.isEmpty() ? "" : "." + theme.substring(0, 1).toUpperCase() + theme.substring(1));
        int style = getResources().getIdentifier(name, "style", getPackageName());
        // setTheme must run before setContentView, or the views are inflated with the manifest's
        // theme.
        setTheme(style != 0 ? style : (night ? R.style.AppTheme_night : R.style.AppTheme_dayy));

        setContentView(R.layout.read);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (theme.equals("premium")) {
            try {
                // theme_primary is stored without "#"; an unreadable value leaves the toolbar's
                // own colour.
                toolbar.setBackgroundColor(Color.parseColor("#" + prefs.getString("theme_primary")));
            } catch (IllegalArgumentException e) {
            }
        }
        setSupportActionBar(toolbar);
        // The post's title goes in read_title instead, so the bar stays empty.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleView = (TextView) findViewById(R.id.read_title);
        bodyView = (TextView) findViewById(R.id.read_body);
        imageView = (ImageView) findViewById(R.id.read_image);
        // Makes links in the post's HTML clickable.
        bodyView.setMovementMethod(LinkMovementMethod.getInstance());

        String readSize = prefs.getString("readsize");
        // 16 is used for "normal", for an unset value and for any unrecognised one; setTextSize
        // takes scaled pixels.
        int size = 16;
        if (readSize.equals("verysmall")) { size = 12; }
        else if (readSize.equals("small")) { size = 14; }
        else if (readSize.equals("big")) { size = 20; }
        else if (readSize.equals("verybig")) { size = 24; }
        bodyView.setTextSize(size);

        Intent i = getIntent();
        // Without an ID the request URL ends in api_url_read + "/".
        postId = i.getStringExtra("ID") != null ? i.getStringExtra("ID") : "";
        if (i.getStringExtra("preloadTitre") != null) {
            titleView.setText(i.getStringExtra("preloadTitre"));
        }
        showImage(i.getStringExtra("preloadImage"));

        // ConfigFetcher serves the copy kept from an earlier load when the site can't be reached,
        // so a post read once can still be shown offline.
        new PostLoader().execute(prefs.getString("mainUrl") + getString(R.string.api_url_read) + postId + "/");
    }

    // Null, empty or single-space URLs leave the image hidden.
    private void showImage(String url) {
        if (url != null && !url.trim().isEmpty()) {
            imageShown = true;
            new ImageLoader().execute(url);
        }
    }

    private boolean isFavori() {
        // The "!" delimiters keep ids apart: with FAVORIS "!123!", post 12 looks for "!12!" and is
        // not found.
        return prefs.getString("FAVORIS").contains("!" + postId + "!");
    }

    // Title and tint of the star: yellow for a favourite, white otherwise.
    private void updateFavoriItem(MenuItem item) {
        boolean favori = isFavori();
        item.setTitle(favori ? R.string.read_fav_remove : R.string.read_fav_add);
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate gives this item its own drawable state, so the tint doesn't reach other users
            // of the same icon resource.
            icon.mutate();
            if (favori) {
                icon.clearColorFilter();
            } else {
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.read, menu);
        updateFavoriItem(menu.findItem(R.id.favori));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.favori:
                // The marker is removed first, so adding twice never stores a duplicate.
                String number = "!" + postId + "!";
                boolean favori = isFavori();
                String favoris = prefs.getString("FAVORIS").replace(number, "");
                // Example: with FAVORIS "!12!!34!", post 34 is a favourite, and removing "!34!"
                // leaves "!12!", which is stored as is. For post 56, "!12!!34!!56!" is stored.
                prefs.put("FAVORIS", favori ? favoris : favoris + number);
                updateFavoriItem(item);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class ImageLoader extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urls) {
            return new BitmapLoader().load(urls[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A failed download leaves the view untouched.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    private class PostLoader extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... urls) {
            return new ConfigFetcher(ReadPostActivity.this).fetch(urls[0]);
        }

        @Override
        @SuppressWarnings("deprecation")
        protected void onPostExecute(JSONObject result) {
            // A missing result, a missing data array or a missing first element all end in the
            // error text below.
            JSONArray data = result != null ? result.optJSONArray("data") : null;
            JSONObject post = data != null ? data.optJSONObject(0) : null;
            if (post == null) {
                // The preloaded title stays; the body says the post could not be loaded.
                String error = prefs.getString("errormsg");
                // A stored errormsg replaces the built-in read_error text.
                bodyView.setText(error.isEmpty() ? getString(R.string.read_error) : error);
                return;
            }
            titleView.setText(Html.fromHtml(post.optString("titre")));
            // Images inside the HTML are resolved by HtmlImageGetter; with a null tag handler,
            // tags Html doesn't support are skipped.
            bodyView.setText(Html.fromHtml(post.optString("texte"),
                    new HtmlImageGetter(bodyView, ReadPostActivity.this), null));
            // Only runs when the Intent gave no usable preloadImage, so the picture isn't fetched
            // twice.
            if (!imageShown) {
                showImage(post.optString("image"));
            }
        }
    }
}
