package agency.aic.wpapp;

import android.os.AsyncTask;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the next page of the current list (its URL + the last post's maxID + "/") when the
 * list is scrolled near its end.
 */
class InfiniteScrollListener implements AbsListView.OnScrollListener {

    private static final String[] KEYS = {"id", "titre", "texte", "image", "cat", "sticky", "maxID", "backgroundColor"};

    private final ArrayList<HashMap<String, String>> posts;
    private final PostListAdapter adapter;
    private final ListActivity activity;

    public InfiniteScrollListener(ArrayList<HashMap<String, String>> posts, PostListAdapter adapter, ListActivity activity) {
        this.posts = posts;
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!adapter.loadMoreAllowed || posts.isEmpty() || firstVisibleItem + visibleItemCount < totalItemCount - 2) {
            return;
        }
        adapter.loadMoreAllowed = false;
        new PageLoader(activity.currentUrl, posts.size()).execute(activity.currentUrl + posts.get(posts.size() - 1).get("maxID") + "/");
    }

    ///
    /// PageLoader ajoute la page suivante à la liste
    ///
    private class PageLoader extends AsyncTask<String, Void, JSONObject> {

        private final String listUrl;
        private final int sizeAtStart;

        PageLoader(String listUrl, int sizeAtStart) {
            this.listUrl = listUrl;
            this.sizeAtStart = sizeAtStart;
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            return new ConfigFetcher(activity).fetch(urls[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The list was switched or refreshed meanwhile: this page belongs to the old one, and
            // the loader of the new one allows scrolling again.
            if (!listUrl.equals(activity.currentUrl) || posts.size() != sizeAtStart) {
                return;
            }
            if (result == null) {
                // A failed download: the next scroll tries again.
                adapter.loadMoreAllowed = true;
                return;
            }
            try {
                JSONArray data = result.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject article = data.getJSONObject(i);
                    HashMap<String, String> kv = new HashMap<String, String>();
                    for (String key : KEYS) {
                        kv.put(key, article.getString(key));
                    }
                    posts.add(kv);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An empty (or unreadable) page ends the list: scrolling stays off until the list is
            // switched or refreshed.
            if (posts.size() > sizeAtStart) {
                adapter.notifyDataSetChanged();
                adapter.loadMoreAllowed = true;
            }
        }
    }
}
