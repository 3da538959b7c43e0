/*
 * Capture-session callback used for both preview and recording. With action 0 it stores the
 * session, starts the repeating preview request and updates the status text. The first time only,
 * it also schedules startRecording 250 ms later. Any other action starts the repeating request and
 * then the MediaRecorder. It records the start time, marks the activity as recording, disables the
 * switch button, and restarts the timer on uiHandler. A failed configuration closes the recorder.
 */
package app.keyevent;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;

import com.example.pulse_messenger.VideoMessageRecorderActivity;

public final class CaptureSessionCallback extends CameraCaptureSession.StateCallback {
    public final int action;
    public final VideoMessageRecorderActivity activity;
    public final CaptureRequest.Builder requestBuilder;

    public CaptureSessionCallback(VideoMessageRecorderActivity activity, CaptureRequest.Builder requestBuilder, int action) {
        this.action = action;
        this.activity = activity;
        this.requestBuilder = requestBuilder;
    }

    @Override
    public final void onConfigured(CameraCaptureSession captureSession) {
        try {
            switch (this.action) {
                case 0: {
                    activity.captureSession = captureSession;
                    captureSession.setRepeatingRequest(this.requestBuilder.build(), null, activity.backgroundHandler);
                    // Session callbacks run on the background handler; views change on the main
                    // thread.
                    activity.runOnUiThread(() -> {
                        activity.statusText.setText("Кружок готов");
                    });
                    // autoStarted limits the automatic start to once per activity, even when a new
                    // preview session is configured, for example after switching cameras.
                    if (!activity.autoStarted) {
                        activity.autoStarted = true;
                        activity.textureView.postDelayed(new RecorderRunnable(activity, 1), 250L);
                    }
                    break;
                }
                default: {
                    activity.captureSession = captureSession;
                    captureSession.setRepeatingRequest(this.requestBuilder.build(), null, activity.backgroundHandler);
                    // If there is no recorder, start is skipped, but the state below still
                    // changes.
                    MediaRecorder mediaRecorder = activity.mediaRecorder;
                    if (mediaRecorder != null) {
                        mediaRecorder.start();
                    }

                    // Wall-clock milliseconds, taken after the recorder has started.
                    activity.recordingStartTime = System.currentTimeMillis();
                    activity.isRecording = true;
                    activity.runOnUiThread(() -> {
                        activity.switchButton.setEnabled(false);
                        // The button is dimmed to 0.45 alpha. VideoActionClickListener also
                        // ignores camera switches while isRecording is true.
                        activity.switchButton.setAlpha(0.45F);
                        activity.statusText.setText("Идет запись");
                    });
                    // Removing before posting keeps only one copy of the timer queued.
                    activity.uiHandler.removeCallbacks(activity.timerRunnable);
                    activity.uiHandler.post(activity.timerRunnable);
                }
            }
        } catch (Throwable thrown) {
            // setRepeatingRequest can throw the checked CameraAccessException, which passes
            // through here unwrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession captureSession) {
        this.activity.closeRecorder();
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
