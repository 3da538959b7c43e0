/*
 * Camera2 device callback for the video-message recorder. When the device opens, it stores the
 * device and sizes the preview surface to previewSize. It then builds an auto-mode preview request
 * for that surface and creates a session whose CaptureSessionCallback, with action 0, starts the
 * preview. Disconnect and error both close the device and clear the activity's reference; an error
 * also closes the recorder.
 */
package app.keyevent;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import com.example.pulse_messenger.VideoMessageRecorderActivity;

import java.util.Arrays;

public final class CameraStateCallback extends CameraDevice.StateCallback {
    public final VideoMessageRecorderActivity activity;

    public CameraStateCallback(VideoMessageRecorderActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onOpened(CameraDevice cameraDevice) {
        try {
            activity.cameraDevice = cameraDevice;
            SurfaceTexture surfaceTexture = activity.textureView.getSurfaceTexture();
            // If the texture view has no surface yet, only the device is stored and no session is
            // created.
            if (surfaceTexture != null) {
                // The buffer size is set before the Surface is created, so preview frames arrive
                // at previewSize.
                surfaceTexture.setDefaultBufferSize(activity.previewSize.getWidth(), activity.previewSize.getHeight());
                Surface surface = new Surface(surfaceTexture);
                CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                builder.addTarget(surface);
                builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                // Session callbacks are delivered on the activity's background handler.
                cameraDevice.createCaptureSession(Arrays.asList(surface), new CaptureSessionCallback(activity, builder, 0), activity.backgroundHandler);
            }
        } catch (Throwable thrown) {
            // createCaptureRequest and createCaptureSession can throw the checked
            // CameraAccessException, which rethrow passes on unchanged.
            throw rethrow(thrown);
        }
    }

    @Override
    public final void onDisconnected(CameraDevice cameraDevice) {
        cameraDevice.close();
        this.activity.cameraDevice = null;
    }

    @Override
    public final void onError(CameraDevice cameraDevice, int error) {
        cameraDevice.close();
        activity.cameraDevice = null;
        activity.closeRecorder();
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable is thrown as it is and the method never
        // returns normally.
        throw (T) thrown;
    }
}
