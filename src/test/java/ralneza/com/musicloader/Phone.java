package ralneza.com.musicloader;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric as the phone, for the tests and the start alike: the stand-in server answers for
 * the status service and the SoundCloud API, MediaPlayer plays the stand-in's streams, and the
 * framework's own tab code runs (robolectric.properties lists the shadows below).
 */
public class Phone {

    /**
     * URL.setURLStreamHandlerFactory may be set only once per JVM, and a second call throws an
     * Error. This flag keeps later start() calls from setting it again.
     */
    private static boolean apiSent;

    public static void start() throws IOException {
        // Does nothing if the server already runs, so every test may call start().
        StandInServer.start();
        if (!apiSent) {
            apiSent = true;
            // The app names https://api.soundcloud.com, which no machine here reaches.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!"api.soundcloud.com".equals(url.getHost()))
                        throw new IOException("only the stand-in is reachable here, not " + url);
                    // Path and query pass over unchanged; only the scheme, host and port change.
                    return new URL("http", "127.0.0.1", 8080, url.getFile()).openConnection();
                }
            });
        }
        // Each player's duration is the catalogue entry for the URL in its dataSource field. A URL
        // the catalogue lacks makes duration throw.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                StandInServer.duration(ReflectionHelpers.getField(source, "dataSource")), 0));
        // As on a phone, a call on a released player throws.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    /** Waits, idling the main looper, until what's asked for shows; null after ten seconds. */
    public static <T> T waitFor(Callable<T> shown) throws Exception {
        // 500 rounds of 20 ms give the ten seconds. Idling comes first in each round, so posted
        // callbacks run before each check.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            T value = shown.call();
            // Boolean.FALSE counts as not yet shown, so a Callable<Boolean> waits for true and
            // returns Boolean.TRUE.
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(20);
        }
        return null;
    }

    /** Launches SplashScreen and returns the intent that it starts once its 3 s have passed. */
    public static Intent splash() throws Exception {
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Moves the main looper's clock on by 3 s. waitFor then covers work that finishes after
        // that.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        return waitFor(() -> shadowOf(splash).getNextStartedActivity());
    }

    /** Starts the intent that SplashScreen sent, and waits for the search tab's list. */
    public static MainActivity main(Intent intent) throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A timeout is not reported here; a list that never shows fails later, in the test itself.
        waitFor(() -> ((SearchActivity) main.getCurrentActivity()).trackListView.isShown());
        return main;
    }

    /**
     * These shadows are empty. Listed in robolectric.properties, they take the place of
     * Robolectric's own shadows, so the framework's real methods run.
     */
    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }

    @Implements(TabActivity.class)
    public static class TabActivityShadow extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class ActivityGroupShadow extends ShadowActivity {
    }

    /** Starts each tab's activity as the phone would, once per tab. */
    @Implements(LocalActivityManager.class)
    public static class LocalActivityManagerShadow {
        /**
         * Keyed by tab id: a tab that is visited again gets the same activity back, not a new one.
         */
        private final Map<String, Activity> started = new HashMap<String, Activity>();
        private Activity current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            current = started.get(id);
            if (current == null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // Brought up to resumed, as a visible tab would be. It is never paused or stopped
                // when another tab shows.
                current = Robolectric.buildActivity(type, intent).create().start().resume().get();
                started.put(id, current);
            }
            return current.getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current;
        }
    }
}
