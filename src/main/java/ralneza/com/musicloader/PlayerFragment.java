/*
 * Streams a list of tracks one at a time with MediaPlayer and drives the player controls: title,
 * artwork, play/pause toggle, seek bar, time labels and previous/next buttons. init stores the
 * list and index and calls playMusic, which builds a new player, prepares it asynchronously,
 * starts it once prepared and begins a once-a-second syncPlayer tick on the handler. The tick
 * moves the seek bar and labels and, near a track's end, moves on to the next one. stopMusic
 * releases the player and cancels the tick, and must come before any init that changes track; init
 * itself needs the views bound in onActivityCreated.
 */
package ralneza.com.musicloader;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlayerFragment extends Fragment {

    MediaPlayer player;
    ToggleButton playPauseButton;
    TextView trackTitleView;
    SeekBar seekBar;
    TextView startText;
    TextView endText;
    NetworkImageView trackImg;
    ImageButton rewindButton;
    ImageButton forwardButton;
    ProgressBar playerProgress;
    LinearLayout playerContainer;
    /**
     * Length of the current track in milliseconds, copied from Tracks.duration; the seek bar
     * maximum and the end-of-track test use it.
     */
    int duration;
    /**
     * Playback position in milliseconds; reset to 0 for each track, refreshed by each tick and
     * saved on pause so play can resume from it.
     */
    int currentDuration;
    /**
     * Index into trackList of the track now loaded.
     */
    int currentTrack;
    List<Tracks> trackList;
    private Handler handler;
    private ImageLoader imageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imageLoader = CustomVolleyRequest.getInstance(getActivity().getApplicationContext()).getImageLoader();
        // Every control is looked up through getActivity().findViewById, so these fields are ready
        // only after this callback; init must not run before it.
        playerContainer = (LinearLayout) getActivity().findViewById(R.id.playerContainer);
        playerProgress = (ProgressBar) getActivity().findViewById(R.id.playerProgress);
        seekBar = (SeekBar) getActivity().findViewById(R.id.seekBar);
        playPauseButton = (ToggleButton) getActivity().findViewById(R.id.playPauseButton);
        trackTitleView = (TextView) getActivity().findViewById(R.id.trackTitleView);
        startText = (TextView) getActivity().findViewById(R.id.startText);
        endText = (TextView) getActivity().findViewById(R.id.endText);
        trackImg = (NetworkImageView) getActivity().findViewById(R.id.trackImg);
        rewindButton = (ImageButton) getActivity().findViewById(R.id.rewindButton);
        forwardButton = (ImageButton) getActivity().findViewById(R.id.forwardButton);
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Releases the current player before init builds a new one; the button is hidden
                // at index 0, so this path never asks for index -1.
                stopMusic();
                init(trackList, currentTrack - 1);
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopMusic();
                init(trackList, currentTrack + 1);
            }
        });
        // One Handler for the whole fragment; playMusic posts syncPlayer on it and stopMusic
        // removes it.
        handler = new Handler();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen ends playback and the tick; the play toggle later prepares the track
        // again from its start, since playMusic resets currentDuration to 0.
        stopMusic();
    }

    public void init(List<Tracks> trackList, int currentTrack) {
        this.trackList = trackList;
        this.currentTrack = currentTrack;

        // Both buttons are shown first, then hidden at the ends: with three tracks, index 0 hides
        // rewind and index 2 hides forward since 3 == 2 + 1; a one-track list hides both.
        rewindButton.setVisibility(View.VISIBLE);
        forwardButton.setVisibility(View.VISIBLE);
        if (currentTrack == 0)
            rewindButton.setVisibility(View.GONE);
        if (trackList.size() == currentTrack + 1)
            forwardButton.setVisibility(View.GONE);

        playMusic();
    }

    public void playMusic() {
        // A new MediaPlayer is made on every call, so the old one must already be stopped and
        // released, as the rewind, forward, list-click and move-on paths do.
        player = new MediaPlayer();
        // Throws for an index outside the list; the button visibility set in init keeps rewind and
        // forward inside it.
        final Tracks track = trackList.get(currentTrack);
        duration = track.duration;
        currentDuration = 0;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                trackTitleView.setText(track.title);

                // The spinner replaces the controls until onPrepared swaps them back.
                playerProgress.setVisibility(View.VISIBLE);
                playerContainer.setVisibility(View.GONE);

                // Load Image Part - Start
                if (!"null".equals(track.img)) {
                    Log.d("resim", "null değil");
                    trackImg.setImageUrl(track.img, imageLoader);
                } else {
                    // A NetworkImageView with no URL draws its default image once laid out.
                    trackImg.setDefaultImageResId(R.drawable.no_image);
                    trackImg.setImageUrl(null, imageLoader);
                }
            }
        });

        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            player.setDataSource(track.streamUrl);
            // Preparation runs in the background, so playback starts only in onPrepared; until
            // then the spinner stays up.
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Progress bar
                    playerProgress.setVisibility(View.GONE);
                    playerContainer.setVisibility(View.VISIBLE);

                    // Starts only if the field still holds a player that is not yet playing, then
                    // shows the toggle as checked, meaning playing.
                    if (player != null && !player.isPlaying()) {
                        Log.d("Durum", "startMusic");

                        player.start();
                        playPauseButton.setChecked(true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        playPauseButton = (ToggleButton) getActivity().findViewById(R.id.playPauseButton);
        // Replaces the toggle's listener on every playMusic call; checked means play. Resuming
        // seeks to the saved currentDuration first, and pausing saves the position.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player == null) {
                    // Released when the screen stopped: play prepares the track again.
                    if (playPauseButton.isChecked())
                        playMusic();
                } else if (playPauseButton.isChecked()) {
                    player.seekTo(currentDuration);
                    player.start();
                }else{
                    player.pause();
                    currentDuration = player.getCurrentPosition();
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags (fromUser true) seek; the progress set by syncPlayer every second
                // comes with fromUser false and is ignored.
                if(fromUser && player != null){
                    player.pause();
                    player.seekTo(progress);
                    player.start();
                    playPauseButton.setChecked(true);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // The first tick runs one second after playback is requested, whether or not preparation
        // has finished.
        handler.postDelayed(syncPlayer, 1000);

    }

    public void stopMusic() {
        // Releases the player once and clears it, so calling it again, as a second onStop does,
        // leaves it be; the toggle then shows play.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
            playPauseButton.setChecked(false);
        }
        handler.removeCallbacks(syncPlayer);
    }

    private Runnable syncPlayer = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                // Once the position reaches duration, updates stop, but the tick keeps
                // rescheduling itself every second.
                if (currentDuration < duration ) {
                    currentDuration = player.getCurrentPosition();
                    seekBar.setMax(duration);
                    seekBar.setProgress(currentDuration);
                    // Within 800 ms of the reported duration, and if a next track exists, stops and
                    // releases this player and moves on; playMusic schedules the next tick.
                    if (duration - currentDuration <= 800 && currentTrack + 1 != trackList.size()){
                        Log.d("durum", "yeni şarkı");
                        // There is new song from playlist. So lets play it.
                        stopMusic();
                        init(trackList, currentTrack + 1);
                        // Returns before the reschedule at the end, since init's playMusic has
                        // already posted a fresh tick.
                        return;
                    }
                    final String startTime = getAsTime(currentDuration);
                    // The end label counts down the remaining time: 215000 - 65000 = 150000 ms
                    // shows "02:30".
                    final String endTime = getAsTime(duration - currentDuration);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Keeps the toggle matching the real player state, such as after a
                            // track finishes on its own.
                            if(player.isPlaying()){
                                if(playPauseButton.isChecked() == false)
                                    playPauseButton.setChecked(true);
                            }else{
                                if(playPauseButton.isChecked())
                                    playPauseButton.setChecked(false);
                            }
                            startText.setText(startTime);
                            endText.setText(endTime);
                        }
                    });
                }
            }
            handler.postDelayed(this, 1000);
        }
    };


    /**
     * Formats milliseconds as minutes and leftover seconds, both zero-padded: 65000 gives "01:05".
     * Minutes do not wrap into hours, so 3900000 gives "65:00".
     */
    public String getAsTime(int milliseconds) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))
        );
    }
}
