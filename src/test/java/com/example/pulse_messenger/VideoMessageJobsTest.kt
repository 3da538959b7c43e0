/*
 * Robolectric tests run the video-message flow across two activities. captureVideo on MainActivity
 * starts VideoMessageRecorderActivity, which the test builds from the started intent, gives a
 * preview surface and runs on its background looper; the recorder's result is then handed back to
 * MainActivity. The shadow CameraManager gets one front camera, and settle alternates between the
 * background looper and the main looper because work run on one can queue more work on the other.
 * The tests also check the delayed start of recording, that status text changes only on the main
 * thread, the camera switch, denial and closing, and playback of a path in VideoPlayerActivity.
 */
package com.example.pulse_messenger

import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Size
import android.view.ViewGroup
import android.widget.VideoView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoMessageJobsTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Registers one camera with id 0, facing front, with 1920x1080 and 640x480 outputs.
   */
  private fun addFrontCamera() {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
    shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
      StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1920, 1080)).addOutputSize(Size(640, 480)).build())
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
  }

  // Opens the recorder that captureVideo started, and shows its preview as the device would.
  private fun openRecorder(main: MainActivity): VideoMessageRecorderActivity {
    // peek leaves the started intent queued, so answerRecorder can still take it later.
    val recorder = Robolectric.buildActivity(VideoMessageRecorderActivity::class.java,
      shadowOf(main).peekNextStartedActivityForResult().intent).setup().get()
    val texture = SurfaceTexture(0)
    recorder.textureView.setSurfaceTexture(texture)
    // Calls the listener by hand with a 640x480 surface; the chosen preview size then matches the
    // 640x480 output.
    recorder.textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 640, 480)
    settle(recorder)
    return recorder
  }

  private fun settle(recorder: VideoMessageRecorderActivity) {
    // Three rounds let work that passes back and forth between the two loopers run out.
    repeat(3) {
      shadowOf(recorder.backgroundHandler.looper).idle()
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  /**
   * Finds controls by position among switchButton's siblings: 0 closes without a video, and 2
   * finishes with one.
   */
  private fun VideoMessageRecorderActivity.control(index: Int) = (switchButton.parent as ViewGroup).getChildAt(index)

  /**
   * Forwards the recorder's own result code and intent as MainActivity's activity result.
   */
  private fun MainActivity.answerRecorder(recorder: Activity) = shadowOf(this).receiveResult(
    shadowOf(this).nextStartedActivityForResult.intent, shadowOf(recorder).resultCode, shadowOf(recorder).resultIntent)

  @Test fun aRecordedVideoMessageComesBackToDart() {
    addFrontCamera()
    val main = startApp().get()
    // The permissions are granted up front, so captureVideo opens the recorder without asking.
    shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
    val reply = main.dart("captureVideo")
    val recorder = openRecorder(main)
    val statusThreads = mutableSetOf<Thread>()
    // Records the thread behind every status text change.
    recorder.statusText.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable?) { statusThreads += Thread.currentThread() }
    })
    assertEquals(Size(640, 480), recorder.previewSize)
    assertEquals("Кружок готов", recorder.statusText.text)
    assertFalse(recorder.isRecording)
    // 250 ms of main-looper time lets the delayed start of recording run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    settle(recorder)
    assertTrue(recorder.isRecording)
    assertEquals("Идет запись", recorder.statusText.text.toString())
    assertEquals(setOf(Looper.getMainLooper().thread), statusThreads)
    recorder.switchButton.performClick()
    // A switch made while recording leaves useFrontCamera true.
    assertTrue(recorder.useFrontCamera)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals("0:00", recorder.timerText.text)
    // The recording is the only file in filesDir/media/video.
    val video = File(app.filesDir, "media/video").listFiles()!!.single()
    // Gives the shadow retriever a 4x4 frame at time 0 for that file, so a thumbnail can be
    // written.
    ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video.path), 0,
      Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
    recorder.control(2).performClick()
    assertTrue(recorder.isFinishing)
    main.answerRecorder(recorder)
    val result = reply.value as Map<*, *>
    assertEquals(video.path, result["path"])
    assertTrue(result["durationMs"] as Int >= 0)
    // The result holds the path, a non-negative duration and a non-empty thumbnail file.
    assertTrue(File(result["thumbnailPath"] as String).length() > 0)
  }

  @Test fun switchingReopensTheOtherCameraAndDenialOrClosingAnswersNoVideo() {
    addFrontCamera()
    val main = startApp().get()
    val denied = main.dart("captureVideo")
    main.answerPermissions(PERMISSION_DENIED)
    assertEquals("VIDEO_PERMISSION_DENIED", denied.errorCode)
    val reply = main.dart("captureVideo")
    main.answerPermissions(PERMISSION_GRANTED)
    val recorder = openRecorder(main)
    // A switch made before recording starts turns useFrontCamera off, and after 180 ms the
    // reopened preview is ready but not recording.
    recorder.switchButton.performClick()
    assertFalse(recorder.useFrontCamera)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180))
    settle(recorder)
    assertEquals("Кружок готов", recorder.statusText.text)
    assertFalse(recorder.isRecording)
    // Closing answers Dart with null rather than an error.
    recorder.control(0).performClick()
    main.answerRecorder(recorder)
    assertTrue(reply.answered)
    assertNull(reply.value)
  }

  @Test fun openVideoPlaysTheFileUntilClosed() {
    val main = startApp().get()
    // An empty path answers null without starting a player.
    assertNull(main.dart("openVideo", "path" to "").value)
    main.dart("openVideo", "path" to "/data/video.mp4")
    val player = Robolectric.buildActivity(VideoPlayerActivity::class.java,
      shadowOf(main).nextStartedActivity).setup().get()
    // In the player's layout, the VideoView comes first and a close control second.
    val root = player.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val video = shadowOf(root.getChildAt(0) as VideoView)
    assertEquals("/data/video.mp4", video.videoPath)
    // Firing the prepared listener starts playback.
    video.onPreparedListener.onPrepared(null)
    assertEquals(ShadowVideoView.START, video.currentVideoState)
    root.getChildAt(1).performClick()
    assertTrue(player.isFinishing)
  }
}
