package agency.aic.wpapp;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import appa19agencysfr.wpapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Target of the list's SearchView: opens the search results as a post list, then closes.
 */
public class SearchableActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getIntent().getStringExtra(SearchManager.QUERY).trim();
        try {
            // The query is one path segment: spaces as %20 rather than URLEncoder's "+".
            String url = new AppPrefs(this).getString("mainUrl") + getString(R.string.api_url_search)
                    + URLEncoder.encode(query, "UTF-8").replace("+", "%20") + "/";
            Intent list = new Intent(this, ListActivity.class);
            list.putExtra("url", url);
            list.putExtra("thisisthetitle", query);
            list.putExtra("clean_menu", true);
            startActivity(list);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        finish();
    }
}
