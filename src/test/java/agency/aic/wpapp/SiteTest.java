package agency.aic.wpapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.site.SiteServer;

/** Shared set-up of the tests: the site stand-in on 127.0.0.1 and the ways to drive the app on it. */
abstract class SiteTest {
    SiteServer site;
    Application app;

    @Before
    public void startSite() throws Exception {
        site = new SiteServer(0);
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /** Runs the main looper (and its clock) until the condition holds, while background tasks work. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    Intent nextStarted() {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The deep link that names the site, as a launcher on this machine gives it. */
    Intent deepLink() {
        return new Intent(app, StartActivity.class).putExtra("baseurl", site.baseUrl()).putExtra("appname", "Demo")
                .putExtra("primary", "").putExtra("accent", "").putExtra("status", "");
    }

    /** First start on the site: StartActivity restarts itself with the site, loads the configuration and names the home screen. */
    Intent firstStart() {
        launch(StartActivity.class, deepLink());
        launch(StartActivity.class, nextStarted());
        return nextStarted();
    }
}
