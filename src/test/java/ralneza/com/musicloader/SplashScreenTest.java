/*
 * Checks SplashScreen against the status StandInServer sends. The catalogue's status stores the
 * client id and starts MainActivity, another status starts and stores nothing, and a 503 shows the
 * connection-error toast and retries until a later good answer starts MainActivity.
 */
package ralneza.com.musicloader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private SharedPreferences preferences;
    private String clientKEY;

    @Before
    public void setUp() throws Exception {
        Phone.start();
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        clientKEY = RuntimeEnvironment.getApplication().getString(R.string.clientKEY);
    }

    @Test
    public void onStatusOkStoresTheClientIdAndStartsMain() throws Exception {
        Intent started = Phone.splash();

        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(StandInServer.clientID, preferences.getString(clientKEY, null));
    }

    @Test
    public void onAnotherStatusStartsNothing() throws Exception {
        String ok = StandInServer.status;
        // StandInServer's status is static and shared by every test in the JVM, so each test that
        // changes it puts it back in finally.
        StandInServer.status = "MAINTENANCE";
        try {
            // Phone.splash gives null when nothing started within waitFor's ten seconds.
            assertNull(Phone.splash());
            assertNull(preferences.getString(clientKEY, null));
        } finally {
            StandInServer.status = ok;
        }
    }

    @Test
    public void whenTheStatusServiceIsDownItSaysSoAndTriesAgain() throws Exception {
        String ok = StandInServer.status;
        // A null status makes the server answer /status with 503.
        StandInServer.status = null;
        try {
            final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
            assertEquals(splash.getString(R.string.connectionError), Phone.waitFor(ShadowToast::getTextOfLatestToast));
            assertNull(shadowOf(splash).getNextStartedActivity());

            StandInServer.status = ok;
            // With the status back, three more seconds of clock must bring the next try and a
            // start.
            ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
            assertNotNull(Phone.waitFor(() -> shadowOf(splash).getNextStartedActivity()));
        } finally {
            StandInServer.status = ok;
        }
    }
}
