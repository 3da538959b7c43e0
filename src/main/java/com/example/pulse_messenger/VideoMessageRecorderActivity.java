/*
 * Runs a camera preview and an mp4 recording from one capture session. Once the TextureView's
 * surface exists, openCamera picks the lens and a preview size and opens the camera on a
 * background thread. startRecording then prepares a MediaRecorder and opens a session that feeds
 * both the preview surface and the recorder's surface. stopRecording either hands the file, its
 * duration and a thumbnail back to the caller and finishes, or deletes the file; closeRecorder,
 * the failure paths and onDestroy all go through it.
 */
package com.example.pulse_messenger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.keyevent.CameraStateCallback;
import app.keyevent.CaptureSessionCallback;
import app.keyevent.VideoActionClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;

/**
 * Records a video message: the camera's preview starts recording by itself, and the result carries
 * the mp4's path, its duration and a JPEG thumbnail.
 */
public class VideoMessageRecorderActivity extends Activity implements TextureView.SurfaceTextureListener {
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public TextureView textureView;
    public Size previewSize;
    /**
     * Camera and capture-session callbacks arrive on the background thread through this handler,
     * not on the main thread.
     */
    public Handler backgroundHandler;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so stopRecording can cancel it with removeCallbacks.
     */
    public final Runnable timerRunnable = this::showRecordingTime;
    public TextView statusText;
    public TextView timerText;
    public View switchButton;
    public MediaRecorder mediaRecorder;
    /**
     * Milliseconds since the epoch; both the timer and the returned duration are measured from it.
     */
    public long recordingStartTime;
    /**
     * Only while this is set does stopRecording call stop() and keep the file, and does the timer
     * reschedule itself.
     */
    public boolean isRecording;
    public boolean autoStarted;
    public boolean useFrontCamera = true;
    private HandlerThread backgroundThread;
    private File videoFile;
    private RandomAccessFile videoOutput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backgroundThread = new HandlerThread("video-message-camera");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        textureView = new TextureView(this);
        // The camera is opened only from onSurfaceTextureAvailable, because startRecording needs
        // the texture's surface to exist.
        textureView.setSurfaceTextureListener(this);
        statusText = new TextView(this);
        statusText.setText("Открываю камеру");
        timerText = new TextView(this);
        switchButton = button("Камера", 1);
        LinearLayout controls = new LinearLayout(this);
        controls.addView(button("Закрыть", 0));
        controls.addView(switchButton);
        controls.addView(button("Запись", 3));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Full width, height 0 with weight 1, so the preview takes all the height the text and
        // controls leave.
        root.addView(textureView, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(statusText);
        root.addView(timerText);
        root.addView(controls);
        setContentView(root);
    }

    /**
     * Every button hands the activity and its action number to the one shared listener class.
     */
    private Button button(String text, int action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new VideoActionClickListener(this, action));
        return button;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Back goes through the same listener as the buttons rather than the default finish.
     */
    @Override
    public void onBackPressed() {
        new VideoActionClickListener(this, 2).onClick(textureView);
    }

    public void openCamera() {
        try {
            CameraManager manager = getSystemService(CameraManager.class);
            int facing = useFrontCamera ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            String[] ids = manager.getCameraIdList();
            // Starts from the first camera; the loop then takes the last camera whose lens faces
            // the wanted way, so with no match the first is used. An empty list throws here and
            // lands in the catch.
            String cameraId = ids[0];
            for (String id : ids) {
                Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    cameraId = id;
                }
            }
            // The largest preview size no wider than 1280 pixels, else the first one offered.
            Size[] sizes = manager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class);
            // Example: offered 1920x1080, 1280x720, 640x480, it starts at 1920x1080, moves to
            // 1280x720 because the current one is too wide, and keeps it since 640 is not wider.
            // If every size is wider than 1280, the first stays.
            previewSize = sizes[0];
            for (Size size : sizes) {
                if (size.getWidth() <= 1280 && (previewSize.getWidth() > 1280 || size.getWidth() > previewSize.getWidth())) {
                    previewSize = size;
                }
            }
            manager.openCamera(cameraId, new CameraStateCallback(this), backgroundHandler);
        } catch (Exception e) {
            // Any failure to find or open a camera ends the activity with RESULT_CANCELED.
            closeRecorder();
        }
    }

    public void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    public void startRecording() {
        // No start without an open camera, and no second recorder while one is still live.
        if (cameraDevice == null || mediaRecorder != null) {
            return;
        }
        try {
            File dir = new File(getFilesDir(), "media/video");
            dir.mkdirs();
            videoFile = new File(dir, "video_" + System.currentTimeMillis() + ".mp4");
            // The file is opened here and its descriptor given to the recorder; stopRecording
            // closes it after release.
            videoOutput = new RandomAccessFile(videoFile, "rw");
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: sources first, then the output format, then the
            // output file, size and encoders, then prepare.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(videoOutput.getFD());
            mediaRecorder.setVideoEncodingBitRate(2_000_000);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoSize(previewSize.getWidth(), previewSize.getHeight());
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Rotation stored in the mp4, 270 degrees for the front lens and 90 for the back, for
            // players to apply when showing it.
            mediaRecorder.setOrientationHint(useFrontCamera ? 270 : 90);
            mediaRecorder.prepare();
            // getSurface is valid only after prepare; the preview surface wraps the TextureView's
            // texture.
            Surface preview = new Surface(textureView.getSurfaceTexture());
            Surface recording = mediaRecorder.getSurface();
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            builder.addTarget(preview);
            builder.addTarget(recording);
            // Any existing session is closed before the one with both targets is created.
            if (captureSession != null) {
                captureSession.close();
            }
            cameraDevice.createCaptureSession(Arrays.asList(preview, recording),
                    new CaptureSessionCallback(this, builder, 1), backgroundHandler);
        } catch (Exception e) {
            // Releases whatever was set up and deletes the partial file; the activity stays open
            // showing the error text.
            stopRecording(false);
            statusText.setText("Не удалось начать запись");
        }
    }

    /** Ends the recording; with send, returns it to the caller, else deletes the file. */
    public void stopRecording(boolean send) {
        uiHandler.removeCallbacks(timerRunnable);
        int durationMs = (int) (System.currentTimeMillis() - recordingStartTime);
        // Snapshot taken before clearing, so a timer tick already queued will not reschedule.
        boolean recorded = isRecording;
        isRecording = false;
        try {
            // stop() throws when no usable data was recorded, for example when stopped right after
            // starting; the recording then counts as failed and its file is deleted.
            if (recorded) {
                mediaRecorder.stop();
            }
        } catch (RuntimeException e) {
            recorded = false;
        }
        try {
            // release and close run even after a failed stop, and their errors are ignored so both
            // fields are cleared.
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
            if (videoOutput != null) {
                videoOutput.close();
            }
        } catch (Exception ignored) {
        }
        mediaRecorder = null;
        videoOutput = null;
        // Without send, or after a failed or never-started recording, the file is removed and this
        // method does not finish the activity.
        if (!send || !recorded) {
            if (videoFile != null) {
                videoFile.delete();
            }
            return;
        }
        // The thumbnail extra is null when no frame could be written.
        setResult(RESULT_OK, new Intent()
                .putExtra("path", videoFile.getPath())
                .putExtra("durationMs", durationMs)
                .putExtra("thumbnailPath", writeThumbnail()));
        closeCamera();
        finish();
    }

    private String writeThumbnail() {
        // The JPEG sits beside the video under the same name, e.g. video_123.mp4 gives
        // video_123.jpg.
        File thumbnail = new File(videoFile.getPath().replace(".mp4", ".jpg"));
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever();
             FileOutputStream out = new FileOutputStream(thumbnail)) {
            retriever.setDataSource(videoFile.getPath());
            // A null frame throws at compress and ends in the catch, which removes the partly
            // written JPEG.
            Bitmap frame = retriever.getFrameAtTime(0);
            frame.compress(Bitmap.CompressFormat.JPEG, 85, out);
            return thumbnail.getPath();
        } catch (Exception e) {
            thumbnail.delete();
            return null;
        }
    }

    /** Leaves without a video: any recording is dropped and the caller gets RESULT_CANCELED. */
    public void closeRecorder() {
        stopRecording(false);
        closeCamera();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Reschedules itself every half second while recording; clearing isRecording ends the chain.
     */
    private void showRecordingTime() {
        if (isRecording) {
            long seconds = (System.currentTimeMillis() - recordingStartTime) / 1000;
            // E.g. 75 seconds shows as 1:15; Locale.ROOT keeps the digits the same in every
            // locale.
            timerText.setText(String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60));
            uiHandler.postDelayed(timerRunnable, 500);
        }
    }

    @Override
    protected void onDestroy() {
        // Only an unfinished recording is stopped, which also deletes its file.
        if (mediaRecorder != null) {
            stopRecording(false);
        }
        closeCamera();
        // quitSafely lets camera work already queued finish before the thread's looper ends.
        backgroundThread.quitSafely();
        super.onDestroy();
    }
}
