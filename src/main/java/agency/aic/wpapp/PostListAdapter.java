package agency.aic.wpapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import appa19agencysfr.wpapp.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Draws the rows of the post list: image, title and excerpt on the post's background colour.
 */
class PostListAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<HashMap<String, String>> posts;
    private final AppPrefs prefs;
    /**
     * Downloaded images by URL, sized in kilobytes, up to an eighth of the heap.
     */
    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount() / 1024;
        }
    };
    /**
     * ListActivity resets it to -1 when it empties the list; rows are drawn the same either way.
     */
    public int highlightedIndex = -1;
    /**
     * Lets InfiniteScrollListener ask for the next page; false while a page is loading.
     */
    public boolean loadMoreAllowed = true;

    public PostListAdapter(Activity activity, ArrayList<HashMap<String, String>> posts) {
        this.activity = activity;
        this.posts = posts;
        this.prefs = new AppPrefs(activity);
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int position) {
        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("deprecation")
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(R.layout.post_row, parent, false);
        }
        HashMap<String, String> post = posts.get(position);
        TextView title = (TextView) row.findViewById(R.id.row_title);
        TextView excerpt = (TextView) row.findViewById(R.id.row_excerpt);
        ImageView image = (ImageView) row.findViewById(R.id.row_image);

        title.setText(Html.fromHtml(valueOf(post, "titre")).toString().trim());
        excerpt.setText(Html.fromHtml(valueOf(post, "texte")).toString().trim());

        // Night mode draws every post on black; otherwise the post's own colour, white when unreadable.
        int background = Color.WHITE;
        if (prefs.getInt("NIGHTMODE") == 1) {
            background = Color.BLACK;
        } else {
            try {
                background = Color.parseColor(valueOf(post, "backgroundColor").trim());
            } catch (RuntimeException e) {
                // Bad or empty colour: keep white.
            }
        }
        row.setBackgroundColor(background);
        // Light text on dark backgrounds, dark text on light ones.
        boolean dark = Color.red(background) * 299 + Color.green(background) * 587 + Color.blue(background) * 114 < 128000;
        title.setTextColor(dark ? Color.WHITE : Color.parseColor("#222222"));
        excerpt.setTextColor(dark ? Color.parseColor("#CCCCCC") : Color.parseColor("#555555"));

        // The tag holds the URL this row wants, so a late download for a recycled row is dropped.
        final String url = valueOf(post, "image");
        image.setTag(url);
        image.setImageBitmap(null);
        if (url.equals("")) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            Bitmap cached = bitmaps.get(url);
            if (cached != null) {
                image.setImageBitmap(cached);
            } else {
                new ImageTask(image, url).execute();
            }
        }
        return row;
    }

    private static String valueOf(HashMap<String, String> post, String key) {
        String value = post.get(key);
        return value == null ? "" : value;
    }

    ///
    /// ImageTask télécharge l'image d'une ligne hors du thread principal
    ///
    private class ImageTask extends AsyncTask<Void, Void, Bitmap> {

        private final ImageView image;
        private final String url;

        ImageTask(ImageView image, String url) {
            this.image = image;
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return new BitmapLoader().load(url);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                bitmaps.put(url, bitmap);
            }
            if (!url.equals(image.getTag())) {
                return;
            }
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            } else {
                image.setVisibility(View.GONE);
            }
        }
    }
}
