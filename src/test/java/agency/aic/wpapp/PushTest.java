/*
 * Robolectric tests of push registration and delivery. The first list after a first start asks
 * about notifications. Yes registers the device with the site, while No unregisters it and sends a
 * fake registration. The settings screen's push switch unregisters too and sets the vibration and
 * sound used by notification channels. Messages are fed to GcmIntentService as a RECEIVE intent.
 * The tests check the notification it raises, its channel and the screen its tap opens, which is
 * chosen by the id, url and speed fields. Each shown notification also adds to a counter kept in
 * the NB_NOTIF preferences.
 */
package agency.aic.wpapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import appa19agencysfr.wpapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends SiteTest {

    /** The push prompt that the first list shows after the first start. */
    private void answerPrompt(int button) {
        // Only the first list after the first start shows the prompt, so the launch comes before
        // the dialog is read.
        launch(ListActivity.class, firstStart());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void yesOnThePromptRegistersWithTheSite() {
        answerPrompt(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !site.received().isEmpty());
        String post = site.received().get(0);
        // The registration id carries a varying suffix, so it is matched with \w+. The post text
        // is also the assertion message, so a failure shows what was sent.
        assertTrue(post, post.matches("/api/register regid=reg-123456789-\\w+&id=device-1"));
        assertEquals(1, new AppPrefs(app).getInt("pushenabled"));
        // The toast appears only after the registration finishes, so the test waits for its text.
        waitFor(() -> "Notifications enabled".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void noOnThePromptUnregisters() {
        answerPrompt(DialogInterface.BUTTON_NEGATIVE);
        // Both requests are sent, but in no fixed order, so the test checks with contains rather
        // than by index.
        waitFor(() -> site.received().size() == 2);
        assertTrue(site.received().contains("/api/unregister u=device-1"));
        assertTrue(site.received().contains("/api/fakeregister id=device-1"));
    }

    @Test
    public void settingsSwitchOffUnregisters() {
        new AppPrefs(app).put("mainUrl", site.baseUrl());
        // Setting these preferences directly opens the settings with push shown as on, so a single
        // click switches it off.
        new AppPrefs(app).put("pushenabled", 1);
        HideActivity hide = launch(HideActivity.class, new Intent(app, HideActivity.class));
        CheckBox push = hide.findViewById(R.id.push);
        push.performClick();
        waitFor(() -> !site.received().isEmpty());
        assertEquals("[/api/unregister u=device-1]", site.received().toString());
        assertEquals(0, new AppPrefs(app).getInt("pushenabled"));

        hide.findViewById(R.id.vibreur).performClick();
        // The ring row starts a picker; receiveResult answers that started intent with the chosen
        // URI as if the picker had returned it.
        hide.findViewById(R.id.ringlayout).performClick();
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(hide).receiveResult(shadowOf(hide).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        NotificationChannel channel = channelOf(deliver(message("12", "", "0"))[0]);
        // The settings turned vibration on, so the pattern here is {20, 500, 0, 0, 0} where an
        // untouched setup gives all zeros.
        assertArrayEquals(new long[] {20, 500, 0, 0, 0}, channel.getVibrationPattern());
        assertEquals(sound, channel.getSound());
    }

    private Bundle message(String id, String image, String speed) {
        Bundle b = new Bundle();
        // The url is used as the permalink when speed is "1"; the id chooses the screen otherwise.
        b.putString("url", site.baseUrl() + "speed/");
        b.putString("id", id);
        b.putString("title", "Big news");
        b.putString("info", "Read it now");
        b.putString("msg", "<b>All</b> of it");
        b.putString("image", image);
        b.putString("color", "#FF5252");
        b.putString("icon", "icon_notif");
        b.putString("speed", speed);
        return b;
    }

    /** Delivers the message as the push service does and returns the notifications it raised. */
    private Notification[] deliver(Bundle data) {
        // startCommand(0, 1) passes no flags and start id 1; get() returns the service so the test
        // can wait on it.
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class,
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data)).create().startCommand(0, 1).get();
        // The service finishes its work off the main thread and stops itself, so its notifications
        // can be read only after that stop.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification[] shown = shadowOf(nm).getAllNotifications().toArray(new Notification[0]);
        // Cancelling clears the shadow's record, so each deliver call returns only the
        // notifications of its own message.
        nm.cancelAll();
        return shown;
    }

    private NotificationChannel channelOf(Notification shown) {
        // The sound and vibration sit on the channel, which is looked up by the id the
        // notification names.
        return app.getSystemService(NotificationManager.class).getNotificationChannel(shown.getChannelId());
    }

    private Intent opened(Bundle data) {
        Notification[] shown = deliver(data);
        assertEquals(1, shown.length);
        // The tap target is read from the notification's PendingIntent, which keeps the intent it
        // was built with.
        return shadowOf(shown[0].contentIntent).getSavedIntent();
    }

    @Test
    public void pushShowsANotificationThatOpensTheRightScreen() {
        Bundle post = message("12", site.baseUrl() + "img/1.png", "0");
        Notification[] shown = deliver(post);
        assertEquals("Big news", shown[0].extras.getString(Notification.EXTRA_TITLE));
        // Without any vibration setting the channel pattern is all zeros and the sound is the
        // system default.
        assertArrayEquals(new long[] {0, 0, 0, 0, 0}, channelOf(shown[0]).getVibrationPattern());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channelOf(shown[0]).getSound());
        // A message with an image URL gets a big picture in the notification extras.
        assertNotNull(shown[0].extras.get(Notification.EXTRA_PICTURE));
        Intent read = shadowOf(shown[0].contentIntent).getSavedIntent();
        assertEquals(ReadPostActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("12", read.getStringExtra("ID"));

        // When the id is a URL, the tap opens FormActivity with that URL as permalink.
        Intent form = opened(message(site.baseUrl() + "form/", "", "0"));
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(site.baseUrl() + "form/", form.getStringExtra("permalink"));

        Intent secret = opened(message("-1", "", "0"));
        assertEquals(SecretActivity.class.getName(), secret.getComponent().getClassName());
        SecretActivity screen = launch(SecretActivity.class, secret);
        assertEquals("Big news", ((TextView) screen.findViewById(R.id.secret_title)).getText().toString());
        // Id "-1" opens SecretActivity. Its HTML body is rendered, so "<b>All</b> of it" reads
        // "All of it".
        assertEquals("All of it", ((TextView) screen.findViewById(R.id.secret_text)).getText().toString());

        Intent speed = opened(message("12", "", "1"));
        // Speed "1" opens SpeedActivity at the message's url, even though the id is a post id.
        assertEquals(SpeedActivity.class.getName(), speed.getComponent().getClassName());
        assertEquals(site.baseUrl() + "speed/", speed.getStringExtra("permalink"));

        // The test delivered four messages in all, one per tap target checked, and each adds one
        // to the count.
        assertEquals(4, app.getSharedPreferences("NB_NOTIF", Context.MODE_PRIVATE).getInt("nb", 0));
    }

    @Test
    public void pushMissingAKeyShowsNothing() {
        Bundle data = message("12", "", "0");
        data.remove("speed");
        // A message missing any one key, here "speed", raises no notification and leaves the count
        // at 0.
        assertEquals(0, deliver(data).length);
        assertEquals(0, app.getSharedPreferences("NB_NOTIF", Context.MODE_PRIVATE).getInt("nb", 0));
    }
}
