/*
 * Turns incoming push messages into system notifications and chooses the screen each one opens
 * from its speed and id values. onMessageReceived checks that the payload holds all nine expected
 * keys and passes their strings to showNotification. That method may load a large image, picks the
 * target activity, and reads the vibration and sound choices from two SharedPreferences files. It
 * then posts through a notification channel on Android O and later, or through NotificationCompat
 * before that. After posting it raises a stored notification count and shows that count as the
 * launcher badge.
 */
package agency.aic.wpapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import appa19agencysfr.wpapp.R;

import com.google.android.gms.gcm.GcmListenerService;

import me.leolin.shortcutbadger.ShortcutBadger;

public class GcmIntentService extends GcmListenerService {

  // Display the notification.
  private void showNotification(Context context, String permalink, String ID, String title, String info, String texte, String upload, String color, String icon, String speed) {
    // Stays null when the image field is empty or a single space, or when the loader gives back
    // null; null selects the big-text layout below instead of the picture layout.
    Bitmap bmpupload = null;

    if(!upload.equals("") && !upload.equals(" ")) {
      BitmapLoader bl = new BitmapLoader();
      bmpupload = bl.load(upload);
    }

    NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);


    Intent nIntent = null;

    // Speed "1" wins over any ID. Otherwise ID "-1" opens SecretActivity with title and text, an
    // ID starting with "http" opens FormActivity on that URL, "0" opens SecretActivity with no
    // extras, and any other ID opens ReadPostActivity. For example, speed "0" with ID "42" opens
    // ReadPostActivity with ID "42".
    if(speed.equals("1")){
      nIntent = new Intent(context, SpeedActivity.class);
      nIntent.putExtra("permalink", permalink);
    } else {
      // Si c'est la page dédiée de l'article, alors on envoi vers l'ID
      if(ID.equals("-1")) {
        // Si c'est un fond avec texte & titre
        nIntent = new Intent(context, SecretActivity.class);
        nIntent.putExtra("title", title);
        nIntent.putExtra("texte", texte);
      } else if(!ID.equals("0")) {
        // Si c'est un lien inclus dans l'application
        if(ID.startsWith("http")){
          nIntent = new Intent(context, FormActivity.class);
          nIntent.putExtra("permalink", ID);
        } else {
          // Sinon c'est un ID normal d'article
          nIntent = new Intent(context, ReadPostActivity.class);
          nIntent.putExtra("ID", ID);
          // Preload (on affiche le titre et l'image a l'avance)
          nIntent.putExtra("preloadTitre", title);
          nIntent.putExtra("preloadImage", upload);
          nIntent.putExtra("isIntent", "1");
        }
      } else {
        // Si c'est un fond promo
        nIntent = new Intent(context, SecretActivity.class);
      }
    }
    // The millisecond clock, cut to int, is the request code, so each notification gets its own
    // PendingIntent. With a shared code and an equal Intent, the system would return the earlier
    // PendingIntent with its old extras.
    int id = (int) System.currentTimeMillis();
    PendingIntent contentIntent = PendingIntent.getActivity(context, id, nIntent, PendingIntent.FLAG_ONE_SHOT);

    // notification's icon
    int icon_notif = R.mipmap.ic_launcher;
    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      icon_notif = R.drawable.icon_notif;
    }
    // The payload's icon string is looked up as a drawable name in this package; getIdentifier
    // returns 0 when there is none, which keeps the icon chosen above.
    int drawableResourceId = getResources().getIdentifier(icon, "drawable", getPackageName());
    if(drawableResourceId > 0) {
        icon_notif = drawableResourceId;
    }

    // Vibreur
    long[] pattern = new long[] {20, 500, 0, 0, 0};
    // The pattern alternates off and on durations in milliseconds: wait 20, vibrate 500, then
    // three zero-length steps.
    SharedPreferences vibreurPrefs = context.getSharedPreferences("vibreur", Context.MODE_PRIVATE);
    // A missing or zero "vibreur" value clears the pattern.
    if (vibreurPrefs.getInt("vibreur", 0)==0) {
        pattern = new long[] {0, 0, 0, 0, 0};
    }

    // Sonnerie ou pas ?
    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    SharedPreferences prefs = context.getSharedPreferences("sonnerie", Context.MODE_PRIVATE);
    // When the user has never picked a sound, the system default notification URI is stored in
    // string form as the fallback.
    String uriSonnerie = prefs.getString("sonnerie", uri.toString());
    Uri soundUri = Uri.parse(uriSonnerie);

    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

        String channelId = "001";
        // On O and later, sound and vibration come from the channel. Re-creating an existing
        // channel ID only updates its name and description, so this pattern and sound apply from
        // the first time channel "001" is created on the device.
        NotificationChannel androidChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
        androidChannel.setDescription(channelId);
        androidChannel.setVibrationPattern(pattern);
        androidChannel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        mNM.createNotificationChannel(androidChannel);

        Notification.Builder notificationBuilder;
        // Color.parseColor throws IllegalArgumentException on a string it cannot read, so the
        // payload color must be in a form such as "#RRGGBB"; the same holds in the pre-O branch.
        if(bmpupload != null){
          // Affichage de la notification
          notificationBuilder = new Notification.Builder(context, channelId)
                  .setLargeIcon(bmpupload)
                  .setSmallIcon(icon_notif)
                  .setAutoCancel(true)
                  .setGroup(context.getString(R.string.app_uri))
                  .setContentTitle(title)
                  .setContentText(info)
                  .setColor(Color.parseColor(color))
                  .setStyle(new Notification.BigPictureStyle()
                  .bigPicture(bmpupload)
                  .setSummaryText(info));
        } else {
          // Affichage de la notification
          notificationBuilder = new Notification.Builder(context, channelId)
                  .setSmallIcon(icon_notif)
                  .setAutoCancel(true)
                  .setGroup(context.getString(R.string.app_uri))
                  .setContentTitle(title)
                  .setContentText(info)
                  .setColor(Color.parseColor(color))
                  .setStyle(new Notification.BigTextStyle()
                          .bigText(texte));
        }

        notificationBuilder.setContentIntent(contentIntent);
        // The notification ID is also taken from the clock, so each message adds a new entry
        // rather than replacing the last one; all entries share the app_uri group key.
        mNM.notify((int)System.currentTimeMillis(), notificationBuilder.build());

    } else {

        NotificationCompat.Builder builder;

        // These are the same two layouts as above; here sound and vibration are set on each
        // notification rather than on a channel.
        if(bmpupload != null){
          // Affichage de la notification
          builder = new NotificationCompat.Builder(context)
                  .setLargeIcon(bmpupload)
                  .setSmallIcon(icon_notif)
                  .setAutoCancel(true)
                  .setGroup(context.getString(R.string.app_uri))
                  .setContentTitle(title)
                  .setContentText(info)
                  .setColor(Color.parseColor(color))
                  .setStyle(new NotificationCompat.BigPictureStyle()
                  .bigPicture(bmpupload)
                  .setSummaryText(info));
        } else {
          // Affichage de la notification
          builder = new NotificationCompat.Builder(context)
                  .setSmallIcon(icon_notif)
                  .setAutoCancel(true)
                  .setGroup(context.getString(R.string.app_uri))
                  .setContentTitle(title)
                  .setContentText(info)
                  .setColor(Color.parseColor(color))
                  .setStyle(new NotificationCompat.BigTextStyle()
                          .bigText(texte));
        }

        // intent quand on clique sur la notification
        builder.setContentIntent(contentIntent);
        builder.setVibrate(pattern);
        builder.setSound(soundUri);

        Notification notification = builder.build();

        mNM.notify((int)System.currentTimeMillis(), notification);

    }

    // PLUS 1 NOTIFICATION
    final SharedPreferences mPrefsCount = getSharedPreferences("NB_NOTIF",
            Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = mPrefsCount.edit();
    // apply updates the in-memory values at once and writes to disk later, so the read for the
    // badge already sees the raised count. Nothing in this class lowers it.
    editor.putInt("nb", mPrefsCount.getInt("nb", 0) + 1);
    editor.apply();

    ShortcutBadger.applyCount(context, mPrefsCount.getInt("nb", 0));

  }

  @Override
  public void onMessageReceived(String from, Bundle data) {

    final SharedPreferences prefs = getSharedPreferences("EXCLUDE_CAT", Context.MODE_PRIVATE);

    if(!data.isEmpty()){

      String excluded = prefs.getString("EXCLUDE_CAT","");

      // A message missing any of these keys is dropped without a notification. Keys pass by
      // position: url to permalink, id to ID, msg to texte and image to upload.
      if (data.containsKey("url") && data.containsKey("id") && data.containsKey("title") && data.containsKey("info") && data.containsKey("msg") && data.containsKey("image") && data.containsKey("color") && data.containsKey("icon") && data.containsKey("speed")) {
        showNotification(this, data.getString("url"), data.getString("id"), data.getString("title"), data.getString("info"), data.getString("msg"), data.getString("image"), data.getString("color"), data.getString("icon"), data.getString("speed"));
      }

    }

  }

}
