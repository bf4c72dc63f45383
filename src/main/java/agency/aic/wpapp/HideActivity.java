/*
 * Options screen that applies the stored theme and night mode, then shows controls for push,
 * vibration, night mode, reading text size, notification sound and per-category subscriptions.
 * Each control writes its new value to AppPrefs as soon as it changes. onCreate reads each stored
 * value to set up the controls and builds one CheckBox per subscribed category at run time.
 * Categories the user unticks are kept in EXCLUDE_CAT as one string of "!id!" tokens, which
 * onClick updates. Push changes start a register or unregister task against the mainUrl-based API,
 * and the sound row opens the system ringtone picker, whose result returns in onActivityResult.
 */
package agency.aic.wpapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import appa19agencysfr.wpapp.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

	public class HideActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

		  /**
		   * Created in onCreate; every handler below reads or writes through it, so none can run
		   * before onCreate.
		   */
		  private AppPrefs prefs;
		  /**
		   * Holds this same activity, for the Toasts in notifpush.
		   */
		  private AppCompatActivity activity = null;
		  /**
		   * Found in onCreate and read by notifpush to decide between register and unregister.
		   */
		  private CheckBox push = null;

	      private boolean isPlayServicesAvailable() {
	    	  return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	      }

		  /**
		   * Stores 1 in vibreur when the clicked box is ticked and 0 when it is not; the cast
		   * means this must only be bound to a CheckBox. littlecards and nightmode follow the same
		   * pattern for their keys.
		   */
		  public void activervibreur(View v)
		  {

		      boolean checked = ((CheckBox) v).isChecked();
		      if (!checked)
		      {

		         prefs.put("vibreur", 0);

		      } else {

		         prefs.put("vibreur", 1);

		      }

		  }

		  public void littlecards(View v)
		  {

		      boolean checked = ((CheckBox) v).isChecked();

		      if (!checked)
		      {
		           prefs.put("TYPE_DE_VUE",0);
		      }else{
		           prefs.put("TYPE_DE_VUE",1);
		      }

		  }

		  /**
		   * Only stores the flag; the theme it selects is applied in onCreate, so the change shows
		   * the next time onCreate runs.
		   */
		  public void nightmode(View v)
		  {

		      boolean checked = ((CheckBox) v).isChecked();

		      if (!checked)
		      {
		           prefs.put("NIGHTMODE",0);
		      }else{
		           prefs.put("NIGHTMODE",1);
		      }

		  }

		  /**
		   * Does nothing and stores nothing when Play Services are missing. Unticking stores
		   * pushenabled 0 and posts to the unregister URL. Ticking registers with the projectid
		   * sender ID and stores 1, but only when that ID is not empty.
		   */
		  public void notifpush(View v) {

		
		      if(isPlayServicesAvailable()) { // Only when Play Services are available

		          if(!push.isChecked()) {
		             Toast.makeText(activity, getString(R.string.push_deactivate), Toast.LENGTH_SHORT).show();
		             prefs.put("pushenabled",0);
		                    
		              new UserIdPoster(prefs.getString("mainUrl") + getString(R.string.api_url_unregister), getApplicationContext()).execute();
		          } else {
		             Toast.makeText(activity, getString(R.string.push_activate), Toast.LENGTH_SHORT).show();
		             GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
		             String senderId = prefs.getString("projectid");
		             if(!senderId.equals("")) {
		             prefs.put("pushenabled",1);
		             new PushRegisterTask(prefs.getString("mainUrl") + getString(R.string.api_url_register), senderId, getApplicationContext(), gcm, false).execute();
		             }
		          }
		      }

		  }

		  @Override
		  protected void onActivityResult(int requestCode, int resultCode,
		 Intent data) {
		     // Only the ringtone picker is started for a result in this class, so the request code
		     // is not checked; a null URI leaves the stored sound unchanged.
		     if (resultCode == RESULT_OK) {
		          Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		          if (uri != null) {
		              String uriRingtone = uri.toString();
		              prefs.put("sonnerie",uriRingtone);
		              Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
		              // getRingtone may return null for a URI it cannot resolve; the label then
		              // shows empty text.
		              String ringtoneName = ringtone != null ? ringtone.getTitle(this) : "";
		              TextView sonnerie = (TextView)findViewById(R.id.sonnerie);
		              if(sonnerie != null)
		              {
		                  sonnerie.setText(ringtoneName);
		              }
		          }
		     }
		  }

		  @Override
		  public void onClick(View v)
		  {
		      if (v.getId() == R.id.ringlayout)
		      {
		          // Opens the picker on the stored sound, or on the default notification sound if
		          // none is stored. Silent is hidden, default is offered, and the result returns
		          // with code 999.
		          Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		          SharedPreferences prefs = getSharedPreferences("sonnerie", Context.MODE_PRIVATE);
		          String uriSonnerie = prefs.getString("sonnerie", uri.toString());
		          uri = Uri.parse(uriSonnerie);
		          Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
		          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.choosering));
		          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		          startActivityForResult(intent, 999);
		      } else if (v.getId() == R.id.push)
		      {
		      } else
		      {
		          // Any other view reaching here is a category box whose view ID is the category
		          // ID. The token is removed first and added back only when unticked, so it is
		          // never stored twice. Example: ID 12 with "!5!!12!" gives "!5!" after removal,
		          // then "!5!!12!" if unticked or "!5!" if ticked. The marks on both sides keep ID
		          // 1 from matching inside "!12!".
		          String number = "!" + v.getId() + "!";
		          String excluded = prefs.getString("EXCLUDE_CAT");
		          excluded = excluded.replace(number, "");
		          boolean checked = ((CheckBox) v).isChecked();
		          if (!checked)
		          {
		              prefs.put("EXCLUDE_CAT",excluded + number);
		          } else
		          {
		              prefs.put("EXCLUDE_CAT",excluded);
		          }
		      }
		  }

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			String couleurstatusbar = "";
			prefs = new AppPrefs(this);
	        activity = this;
			
	    	// theme selects a style and toolbar color; NIGHTMODE 0 chooses the day style and any
	    	// other value the night style, and both share one color.
	    	String theme = prefs.getString("theme");
	    	int mode = prefs.getInt("NIGHTMODE");

			// setTheme runs before setContentView so the inflated layout uses the chosen style;
			// any theme name not listed takes the default branch.
			switch(theme){

              case "black":

                if(mode == 0)
                {
                    setTheme(R.style.AppTheme_dayy_Black);
                    couleurstatusbar = "#818286";
                }else{
                    setTheme(R.style.AppTheme_night_Black);
                    couleurstatusbar = "#818286";
                }

              break;

                case "grisrouge":

                if(mode == 0)
                                {
                setTheme(R.style.AppTheme_dayy_Grisrouge);
				couleurstatusbar = "#607D8B";
                }else{
                setTheme(R.style.AppTheme_night_Grisrouge);
				couleurstatusbar = "#607D8B";
                }

                break;

                case "blueyellow":

                if(mode == 0)
                {
                setTheme(R.style.AppTheme_dayy_Blueyellow);
                couleurstatusbar = "#2196f3";
                }else{
                setTheme(R.style.AppTheme_night_Blueyellow);
                couleurstatusbar = "#2196f3";
                }

                break;

                case "vert":

                if(mode == 0)
                {
                setTheme(R.style.AppTheme_dayy_Vert);
                couleurstatusbar = "#4CAF50";
                }else{
                setTheme(R.style.AppTheme_night_Vert);
                couleurstatusbar = "#4CAF50";
                }

                break;

                case "rouge":

                if(mode == 0)
                {
                setTheme(R.style.AppTheme_dayy_Rouge);
                couleurstatusbar = "#F44336";
                }else{
                setTheme(R.style.AppTheme_night_Rouge);
                couleurstatusbar = "#F44336";
                }

                break;

                case "redblack":

                if(mode == 0)
                {
                setTheme(R.style.AppTheme_dayy_Redblack);
                couleurstatusbar = "#f44336";
                }else{
                setTheme(R.style.AppTheme_night_Redblack);
                couleurstatusbar = "#f44336";
                }

                break;

                case "lime":

                if(mode == 0)
                {
                setTheme(R.style.AppTheme_dayy_Lime);
                couleurstatusbar = "#cddc39";
                }else{
                setTheme(R.style.AppTheme_night_Lime);
                couleurstatusbar = "#cddc39";
                }

                break;

                case "orangeblue":

                if(mode == 0)
                {
                setTheme(R.style.AppTheme_dayy_Orangeblue);
                couleurstatusbar = "#ff9800";
                }else{
                setTheme(R.style.AppTheme_night_Orangeblue);
                couleurstatusbar = "#ff9800";
                }

                break;

                case "blue":

                if(mode == 0)
                {
                setTheme(R.style.AppTheme_dayy_Blue);
                couleurstatusbar = "#03A9F4";
                }else{
                setTheme(R.style.AppTheme_night_Blue);
                couleurstatusbar = "#03A9F4";
                }

                break;

                case "premium":

                // For the premium theme, the colors are stored hex digits without "#".
                couleurstatusbar = "#" + prefs.getString("theme_primary");
                if(mode == 0)
                {
                setTheme(R.style.AppTheme_dayy_Premium);
                }else{
                setTheme(R.style.AppTheme_night_Premium);
                }

                break;

                default:

                if(mode == 0)
                {
                setTheme(R.style.AppTheme_dayy);
                couleurstatusbar = "#03A9F4";
                }else{
                setTheme(R.style.AppTheme_night);
                couleurstatusbar = "#03A9F4";
                }

        	}

	        setContentView(R.layout.hide);
	        
	        Toolbar hide_toolbar = (Toolbar) findViewById(R.id.toolbar);

	        if (hide_toolbar!= null) {

	            // parseColor throws IllegalArgumentException on a string it cannot read, so with
	            // the premium theme theme_primary must hold six or eight hex digits.
	            hide_toolbar.setBackgroundColor(Color.parseColor(couleurstatusbar));
	            hide_toolbar.setVisibility(View.VISIBLE);
	            // Alpha 255 makes the background fully opaque; onResume sets it again.
	            hide_toolbar.getBackground().setAlpha(255);
	            setSupportActionBar(hide_toolbar);

	            if(getSupportActionBar() != null) {

	                getSupportActionBar().setTitle(getString(R.string.options));
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	            }

	            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					getWindow().setStatusBarColor(Color.TRANSPARENT);

		            // Pad the toolbar below the status bar
		            int resourceId2 = getResources().getIdentifier("status_bar_height", "dimen", "android");
		            // status_bar_height is a framework dimension looked up by name; if it is not
		            // found, the top padding stays 0.
		            int statusBarHeight = 0;
		            if (resourceId2 > 0) {
		                statusBarHeight = getResources().getDimensionPixelSize(resourceId2);
		            }
		            hide_toolbar.setPadding(0, statusBarHeight, 0 , 0);
	            }

	        }

	      String taillepolice = prefs.getString("readsize");
			
	      // spinner //
	      int libel = 2;
	      // Maps the stored size name to a spinner position; any other value falls back to 2,
	      // normal. Positions must follow the order of the taille_police array, and onItemSelected
	      // maps them back.
	      if(taillepolice.equals("verysmall")){ libel = 0; }
	      else if(taillepolice.equals("small")){ libel = 1; }
	      else if(taillepolice.equals("normal")){ libel = 2; }
	      else if(taillepolice.equals("big")){ libel = 3; }
	      else if(taillepolice.equals("verybig")){ libel = 4; }

	      
			Spinner spinner = (Spinner) findViewById(R.id.policesize);
			if(spinner != null) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
			       R.array.taille_police, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);

			spinner.setOnItemSelectedListener(this);
			// setSelection comes after the listener is attached, so a resulting onItemSelected
			// call only writes the same readsize value back.
			spinner.setSelection(libel);
				
			}

		      push = (CheckBox)findViewById(R.id.push);

		      // With night mode on and the black theme, the push, vibration, night mode and
		      // category boxes all get gray backgrounds.
		      if (prefs.getInt("NIGHTMODE") == 1 && theme.equals("black")){
		        push.setBackgroundColor(Color.GRAY);
		      }

		      if(prefs.getInt("pushenabled") == 1)
		      {
		    	  push.setChecked(true);
		      }else{
		    	  push.setChecked(false);
		      }

		      CheckBox vibre = (CheckBox)findViewById(R.id.vibreur);

		      if (prefs.getInt("NIGHTMODE") == 1 && theme.equals("black") && vibre != null){
		        vibre.setBackgroundColor(Color.GRAY);
		      }

		      if(vibre != null)
		      	{
		      
		      if(prefs.getInt("vibreur") == 1)
		      {
		       vibre.setChecked(true);
		       }else{
		       vibre.setChecked(false);
		       }
		      }

		      CheckBox nuitjour = (CheckBox)findViewById(R.id.nightmode);

		      if(nuitjour != null)
		      	{
		      
		      if(prefs.getInt("NIGHTMODE") == 1)
		      {
		       nuitjour.setChecked(true);
		       }else{
		       nuitjour.setChecked(false);
		       }
		      }

		      if (prefs.getInt("NIGHTMODE") == 1 && theme.equals("black") && nuitjour != null){
		        nuitjour.setBackgroundColor(Color.GRAY);
		      }

		      // NAMES and IDS are read by the same index, so NAMES must be at least as long as
		      // IDS.
		      String[] NAMES = prefs.getStringArray("SUBSCRIBE_NAME");
		      int[] IDS = prefs.getIntArray("SUBSCRIBE_ID");
		      String excluded = prefs.getString("EXCLUDE_CAT");

		      Uri uri2 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		      SharedPreferences prefs2 = getSharedPreferences("sonnerie", Context.MODE_PRIVATE);
		      String uriSonnerie = prefs2.getString("sonnerie", uri2.toString());
		      uri2 = Uri.parse(uriSonnerie);
		      Ringtone ringtone = RingtoneManager.getRingtone(this, uri2);
		      String ringtoneName = ringtone != null ? ringtone.getTitle(this) : "";
		      TextView sonnerie = (TextView)findViewById(R.id.sonnerie);
		      if(sonnerie != null){ sonnerie.setText(ringtoneName); }

		      if(findViewById(R.id.ringlayout) != null){
				(findViewById(R.id.ringlayout)).setOnClickListener(this);
					}

					LinearLayout addcat = (LinearLayout)findViewById(R.id.add_cat);
		      TextView h2_sub = (TextView)findViewById(R.id.sub_h);

		      // show_abonnement "0" hides the category heading and list; the boxes are still added
		      // to the hidden container.
		      String abonview = prefs.getString("show_abonnement");

			if(abonview.equals("0"))
			{
				if(addcat != null) { addcat.setVisibility(View.GONE); }
				if(h2_sub != null) { h2_sub.setVisibility(View.GONE); }
			}

		      for (int i = 0; i < IDS.length; i++)
		      {
		          CheckBox box = new CheckBox(this);
		          // Html.fromHtml turns tags and entities in the stored name into plain label
		          // text.
		          String titre = Html.fromHtml(NAMES[i]).toString();
		          box.setText(titre);
		          // Using the category ID as the view ID lets onClick rebuild the "!id!" token
		          // from the clicked view.
		          box.setId(IDS[i]);
		          // A box starts ticked when its category is not excluded, so ticked means
		          // subscribed.
		          if (!excluded.contains("!" + Integer.toString(IDS[i]) + "!"))
		          {
		              box.setChecked(true);
		          }

		          if (prefs.getInt("NIGHTMODE") == 1 && theme.equals("black")){
		            box.setBackgroundColor(Color.GRAY);
		          }

		          box.setOnClickListener(this);
		          if(addcat != null) { addcat.addView(box); }
		      }
				
			// A screen view is sent only when a tracking ID is stored in ua; the dispatch period
			// of 1800 is in seconds.
			String ua = prefs.getString("ua");
				
		      if (!ua.equals(""))
		      {
		         GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		          analytics.setLocalDispatchPeriod(1800);
		          Tracker tracker = analytics.newTracker(ua);
		          tracker.a(true);
		          tracker.setScreenName(getString(R.string.options));
		          tracker.send(new HitBuilders.ScreenViewBuilder().build());
		      }

		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
		long id) {
		// Reverses the mapping in onCreate; a position outside 0 to 4 stores normal.
		String changement = "normal";
		if(pos == 0){ changement = "verysmall"; }
		else if(pos == 1){ changement = "small"; }
		else if(pos == 2){ changement = "normal"; }
		else if(pos == 3){ changement = "big"; }
		else if(pos == 4){ changement = "verybig"; }
		
		prefs.put("readsize",changement);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		    // Do nothing.
		}

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean ret = true;
            switch (item.getItemId()) {
                case android.R.id.home:
                    // The Up arrow closes the screen with no exit animation; other items go to the
                    // superclass.
                    finish();
                    overridePendingTransition( 0,0);
                    break;
                default:
                    ret = super.onOptionsItemSelected(item);
                    break;
            }
            return ret;
        }

        @Override
        public void onResume() {

            // Shows the toolbar again at full opacity on each resume, not only when the screen is
            // first created.
            super.onResume();

            Toolbar hide_toolbar = (Toolbar) findViewById(R.id.toolbar);

            if (hide_toolbar != null) {
                hide_toolbar.setVisibility(View.VISIBLE);
                hide_toolbar.getBackground().setAlpha(255);
            }

        }

}
