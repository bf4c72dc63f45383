package agency.aic.wpapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

import appa19agencysfr.wpapp.R;

/**
 * Message screen of a push: shows the extras "title" and "texte" (HTML). A promotional push
 * (id 0) passes no extras and the screen stays empty.
 */
public class SecretActivity extends AppCompatActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.secret);

        Intent i = getIntent();
        if (i.getStringExtra("title") != null) {
            ((TextView) findViewById(R.id.secret_title)).setText(i.getStringExtra("title"));
        }
        if (i.getStringExtra("texte") != null) {
            ((TextView) findViewById(R.id.secret_text)).setText(Html.fromHtml(i.getStringExtra("texte")));
        }
    }
}
