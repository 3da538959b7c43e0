/*
 * Runs a recorder step later, from a posted callback: action 0 reopens the camera after a switch,
 * and any other value starts recording after the first preview.
 */
package app.keyevent;

import com.example.pulse_messenger.VideoMessageRecorderActivity;

public final class RecorderRunnable implements Runnable {
    public final int action;
    public final VideoMessageRecorderActivity activity;

    public RecorderRunnable(VideoMessageRecorderActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                activity.openCamera();
                return;
            default:
                activity.startRecording();
                return;
        }
    }
}
