package agency.aic.wpapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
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
    /**
     * ListActivity resets it to -1 when it empties the list; rows are drawn the same either way.
     */
    public int highlightedIndex = -1;
    /**
     * Lets InfiniteScrollListener ask for the next page; false while a page loads and after the last one.
     */
    public boolean loadMoreAllowed = true;

    public PostListAdapter(Activity activity, ArrayList<HashMap<String, String>> posts) {
        this.activity = activity;
        this.posts = posts;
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

        title.setText(Html.fromHtml(post.get("titre")).toString().trim());
        excerpt.setText(Html.fromHtml(post.get("texte")).toString().trim());
        try {
            row.setBackgroundColor(Color.parseColor(post.get("backgroundColor")));
        } catch (RuntimeException e) {
            // Bad or empty colour: white.
            row.setBackgroundColor(Color.WHITE);
        }

        // The tag holds the URL this row wants, so a late download for a recycled row is dropped.
        final String url = post.get("image");
        image.setTag(url);
        image.setImageBitmap(null);
        if (url.equals("")) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            new ImageTask(image, url).execute();
        }
        return row;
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
