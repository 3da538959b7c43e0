/*
 * Builds its layout in code: a VideoView filling a FrameLayout, with a wrap-content close button
 * laid over its top-left corner.
 */
package com.example.pulse_messenger;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import app.keyevent.VideoActionClickListener;
import app.keyevent.VideoPreparedListener;

/** Plays the video file of the "path" extra; its close control finishes it. */
public class VideoPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        // The prepared listener is set before the path, so it is in place when the view starts
        // preparing the file.
        videoView.setOnPreparedListener(new VideoPreparedListener(videoView));
        videoView.setVideoPath(getIntent().getStringExtra("path"));
        Button close = new Button(this);
        close.setText("Закрыть");
        close.setOnClickListener(new VideoActionClickListener(this, 4));
        FrameLayout root = new FrameLayout(this);
        root.addView(videoView);
        root.addView(close, new FrameLayout.LayoutParams(-2, -2));
        setContentView(root);
    }
}
