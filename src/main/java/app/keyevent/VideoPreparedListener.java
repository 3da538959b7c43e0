/*
 * Starts the VideoView as soon as its media is prepared, so playback begins without a separate
 * start call.
 */
package app.keyevent;

import android.media.MediaPlayer;
import android.widget.VideoView;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

    public final VideoView videoView;

    public VideoPreparedListener(VideoView videoView) {
        this.videoView = videoView;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        videoView.start();
    }
}
