/*
 * When playback reaches its end, the player's cleanup is handed to MainActivity.releasePlayer.
 */
package app.keyevent;

import android.media.MediaPlayer;

import com.example.pulse_messenger.MainActivity;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    public final MainActivity activity;

    public PlaybackCompletionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        activity.releasePlayer();
    }
}
