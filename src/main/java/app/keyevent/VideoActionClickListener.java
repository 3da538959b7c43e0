/*
 * One click listener for several buttons; the action code picks the behavior and how the activity
 * is cast. Codes 0 and 2 close the recorder, 1 switches camera, and 3 toggles recording. Any other
 * code finishes a VideoPlayerActivity. The code must match the activity's type, or the cast throws
 * ClassCastException.
 */
package app.keyevent;

import android.app.Activity;
import android.view.View;

import com.example.pulse_messenger.VideoMessageRecorderActivity;
import com.example.pulse_messenger.VideoPlayerActivity;

public final class VideoActionClickListener implements View.OnClickListener {
    public final int action;
    public final Activity activity;

    public VideoActionClickListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                ((VideoMessageRecorderActivity) activity).closeRecorder();
                return;
            }
            case 1: {
                VideoMessageRecorderActivity recorder = (VideoMessageRecorderActivity) activity;
                // Switching is ignored while recording. Otherwise the facing flag flips, the
                // camera closes, and RecorderRunnable action 0 reopens it after 180 ms.
                if (!recorder.isRecording) {
                    recorder.useFrontCamera = !recorder.useFrontCamera;
                    recorder.statusText.setText("Переключаю камеру");
                    recorder.closeCamera();
                    recorder.textureView.postDelayed(new RecorderRunnable(recorder, 0), 180L);
                }
                return;
            }
            case 2: {
                ((VideoMessageRecorderActivity) activity).closeRecorder();
                return;
            }
            case 3: {
                VideoMessageRecorderActivity recorder = (VideoMessageRecorderActivity) activity;
                // Acts as a toggle: it stops an active recording, otherwise it starts a new one.
                if (recorder.isRecording) {
                    recorder.stopRecording(true);
                } else {
                    recorder.startRecording();
                }
                return;
            }
            default: {
                ((VideoPlayerActivity) activity).finish();
                return;
            }
        }
    }
}
