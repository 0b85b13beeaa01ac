/*
 * Drives PlayerFragment from the three-row search list, with Robolectric's main looper as the
 * clock. Advancing the looper lets playback, the once-a-second ticks and track changes happen.
 * MediaPlayer is Robolectric's shadow, whose durations Phone.start takes from StandInServer, and a
 * call on a released player throws.
 */
package ralneza.com.musicloader;

import android.app.Instrumentation;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {

    /**
     * Expected colour of the art's top-left pixel: row 1 shows grey right after its tap, while row
     * 0 must be polled until orange.
     */
    private static final int GREY_NO_IMAGE = 0xff9e9e9e;
    private static final int ORANGE_ARTWORK = 0xfff57c00;

    private SearchActivity search;

    @Before
    public void setUp() throws Exception {
        Phone.start();
        search = (SearchActivity) Phone.main(Phone.splash()).getCurrentActivity();
    }

    /**
     * Renders a fresh row view and clicks it, then drains the looper so the posted fragment
     * transaction commits before the fragment is looked up by tag.
     */
    private PlayerFragment tap(int row) {
        search.trackListView.getAdapter().getView(row, null, search.trackListView).performClick();
        ShadowLooper.idleMainLooper();
        return (PlayerFragment) search.getSupportFragmentManager().findFragmentByTag("playerFragment");
    }

    /**
     * Moves the clock on and runs every message due meanwhile; the shadow player's position
     * advances with that clock.
     */
    private static void play(long milliseconds) {
        ShadowLooper.idleMainLooper(milliseconds, TimeUnit.MILLISECONDS);
    }

    private static int artColour(PlayerFragment player) {
        return ((BitmapDrawable) player.trackImg.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /**
     * Calls the listener directly with fromUser true, as a finger drag does; setProgress would
     * report false.
     */
    private static void drag(PlayerFragment player, int position) {
        shadowOf(player.seekBar).getOnSeekBarChangeListener().onProgressChanged(player.seekBar, position, true);
    }

    /** How many of the player's once-a-second ticks wait in the main looper. */
    private static int ticks(PlayerFragment player) {
        // Walks the MessageQueue's private linked list and counts messages whose Runnable is this
        // fragment's syncPlayer.
        Object syncPlayer = ReflectionHelpers.getField(player, "syncPlayer");
        int ticks = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
            if (m.getCallback() == syncPlayer)
                ticks++;
        return ticks;
    }

    @Test
    public void tappingARowPlaysItWithItsTitleAndArt() throws Exception {
        final PlayerFragment player = tap(1);
        assertEquals("Gece Yarısı Şarkısı", player.trackTitleView.getText().toString());
        assertEquals(GREY_NO_IMAGE, artColour(player));
        assertEquals(View.VISIBLE, player.rewindButton.getVisibility());
        assertEquals(View.VISIBLE, player.forwardButton.getVisibility());
        assertTrue(player.playPauseButton.isChecked());
        assertTrue(player.player.isPlaying());

        tap(0);
        assertEquals("Summer Breeze", player.trackTitleView.getText().toString());
        assertEquals(View.GONE, player.rewindButton.getVisibility());
        // waitFor treats false as not yet and returns null after ten seconds, so assertNotNull
        // fails if the art never turns orange.
        assertNotNull(Phone.waitFor(() -> artColour(player) == ORANGE_ARTWORK));

        tap(2);
        assertEquals(View.GONE, player.forwardButton.getVisibility());
        assertTrue(player.player.isPlaying());
    }

    @Test
    public void theControlsPauseResumeSeekAndShowTheTimes() {
        PlayerFragment player = tap(0);
        MediaPlayer media = player.player;
        play(2000);
        // Row 0 is listed as 03:20; after 2 s the start label reads 00:02 and the end label 03:18,
        // the time still left.
        assertEquals("00:02", player.startText.getText().toString());
        assertEquals("03:18", player.endText.getText().toString());

        player.playPauseButton.performClick();
        int paused = media.getCurrentPosition();
        play(2000);
        assertFalse(media.isPlaying());
        player.playPauseButton.performClick();
        assertTrue(media.isPlaying());
        assertEquals(paused, media.getCurrentPosition());

        drag(player, 100000);
        ShadowLooper.idleMainLooper();
        assertEquals(100000, media.getCurrentPosition());
        assertTrue(player.playPauseButton.isChecked());
    }

    @Test
    public void forwardAndRewindPlayTheNextAndPreviousRows() {
        PlayerFragment player = tap(1);
        player.forwardButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Night Drive Mix", player.trackTitleView.getText().toString());
        assertTrue(player.player.isPlaying());

        // Two rewinds from row 2 go back to row 0, the first row, whose rewind button the first
        // test shows hidden.
        player.rewindButton.performClick();
        player.rewindButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Summer Breeze", player.trackTitleView.getText().toString());
        assertTrue(player.player.isPlaying());
    }

    @Test
    public void nearTheEndTheNextTrackPlaysAndTheFinishedPlayerIsReleased() {
        PlayerFragment player = tap(0);
        MediaPlayer finished = player.player;
        play(1000);
        // 199500 ms is half a second before the 03:20 end, so the next second of clock must switch
        // to row 1 and release the old player, which the shadow marks END.
        drag(player, 199500);
        play(1000);

        assertEquals("Gece Yarısı Şarkısı", player.trackTitleView.getText().toString());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(finished).getState());
        assertTrue(player.player.isPlaying());
        // After the switch exactly one tick is pending, not one per player started.
        assertEquals(1, ticks(player));
    }

    @Test
    public void afterTheScreenStopsTwiceTheControlsPlayAgain() {
        PlayerFragment player = tap(0);
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        for (int i = 0; i < 2; i++) {
            phone.callActivityOnStop(search);
            phone.callActivityOnStart(search);
        }
        // After two stop/start cycles the button is unchecked, yet a drag and a click must still
        // reach a player that plays.
        assertFalse(player.playPauseButton.isChecked());
        drag(player, 100000);
        player.playPauseButton.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(player.player.isPlaying());

        phone.callActivityOnStop(search);
        phone.callActivityOnStart(search);
        tap(1);
        assertEquals("Gece Yarısı Şarkısı", player.trackTitleView.getText().toString());
        assertTrue(player.player.isPlaying());
    }
}
