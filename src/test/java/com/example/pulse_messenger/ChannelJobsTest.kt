/*
 * Robolectric tests start MainActivity and play the Dart side of its method channel through
 * dart(). They then answer the activity's system requests themselves: answerPicker returns a
 * picked file, answerPermissions returns a grant or a denial, and shadow services supply
 * locations, media info and a custom recorder. Many methods answer only after such a follow-up, so
 * a test keeps the reply from dart() and reads its value or errorCode after answering. Together
 * the tests cover launch data, URL opening, copying picked images and documents into filesDir,
 * notification and location permissions, audio playback and audio recording.
 */
package com.example.pulse_messenger

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Writes "bytes of name" into cacheDir/name and returns a file Uri for it, so any copy the
   * activity makes can be checked against that text.
   */
  private fun picked(name: String) =
    Uri.fromFile(File(app.cacheDir, name).apply { writeText("bytes of $name") })

  @Test fun startKeepsLaunchingCallDataUntilDartReadsItOnce() {
    // A launch intent with notificationType call and a callId becomes an action map whose action
    // is open and whose missing chatId is an empty string.
    val launch = Intent(app, MainActivity::class.java).putExtra("notificationType", "call")
      .putExtra("callId", "c1")
    val activity = startApp(launch).get()
    assertEquals(mapOf("type" to "call", "action" to "open", "callId" to "c1", "chatId" to ""),
      activity.dart("getInitialNotificationAction").value)
    // The launch data is handed out once; a second read gives null.
    assertNull(activity.dart("getInitialNotificationAction").value)
    assertEquals(activity.filesDir.absolutePath, activity.dart("getFilesDir").value)
    // A method name the channel does not know answers notImplemented.
    assertEquals("notImplemented", activity.dart("noSuchMethod").errorCode)
  }

  @Test fun openUrlViewsTheUrlAndAnswersFalseWhenBlankOrNothingOpensIt() {
    val activity = startApp().get()
    assertEquals(true, activity.dart("openUrl", "url" to "https://example.com/a").value)
    val viewed = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, viewed.action)
    assertEquals("https://example.com/a", viewed.dataString)
    // A blank URL answers false without starting anything.
    assertEquals(false, activity.dart("openUrl", "url" to " ").value)
    // With checkActivities on, Robolectric throws when no activity resolves the intent, and the
    // activity is expected to answer false instead.
    shadowOf(app).checkActivities(true)
    assertEquals(false, activity.dart("openUrl", "url" to "https://example.com/b").value)
  }

  @Test fun pickImageCopiesThePickAndRefusesASecondActionMeanwhile() {
    val activity = startApp().get()
    val reply = activity.dart("pickImage")
    // While the picker is open, any other pick answers BUSY.
    assertEquals("BUSY", activity.dart("pickDocument").errorCode)
    activity.answerPicker(Activity.RESULT_OK, Intent().setData(picked("a")))
    // The reply comes only after the picker answers, and it holds the path of a copy under
    // filesDir/media/images.
    val copy = File(reply.value as String)
    assertEquals(File(activity.filesDir, "media/images"), copy.parentFile)
    assertTrue(copy.name.endsWith(".jpg"))
    assertEquals("bytes of a", copy.readText())
    val cancelled = activity.dart("pickImage")
    // A cancelled pick still answers, with null.
    activity.answerPicker(Activity.RESULT_CANCELED, null)
    assertTrue(cancelled.answered)
    assertNull(cancelled.value)
  }

  @Test fun pickImagesCopiesEveryPickFromClipDataOrASingleData() {
    val activity = startApp().get()
    val several = activity.dart("pickImages")
    // Two picks arrive in ClipData, and their copies come back in clip order.
    val clip = ClipData.newRawUri("", picked("a")).apply { addItem(ClipData.Item(picked("b"))) }
    activity.answerPicker(Activity.RESULT_OK, Intent().apply { clipData = clip })
    assertEquals(listOf("bytes of a", "bytes of b"), (several.value as List<*>).map { File(it as String).readText() })
    val single = activity.dart("pickImages")
    // Without ClipData, the single data Uri gives a list of one path.
    activity.answerPicker(Activity.RESULT_OK, Intent().setData(picked("c")))
    assertEquals(1, (single.value as List<*>).size)
  }

  @Test fun pickDocumentCopiesIntoDocumentsWithTheFallbackExtension() {
    val activity = startApp().get()
    val reply = activity.dart("pickDocument")
    // The picked file has no extension, so the copy ends in .bin.
    activity.answerPicker(Activity.RESULT_OK, Intent().setData(picked("report")))
    val copy = File(reply.value as String)
    assertEquals(File(activity.filesDir, "media/documents"), copy.parentFile)
    assertTrue(copy.name.endsWith(".bin"))
  }

  @Test fun notificationPermissionIsAskedForAndAnsweredWithTheGrant() {
    val activity = startApp().get()
    val denied = activity.dart("requestNotificationPermission")
    // The first call asks the system for POST_NOTIFICATIONS alone and waits for the answer.
    assertEquals(POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    activity.answerPermissions(PERMISSION_DENIED)
    assertEquals(false, denied.value)
    val granted = activity.dart("requestNotificationPermission")
    activity.answerPermissions(PERMISSION_GRANTED)
    assertEquals(true, granted.value)
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
    // With the permission already held, the call answers true at once, without a new request.
    assertEquals(true, activity.dart("requestNotificationPermission").value)
  }

  @Test fun getLocationAnswersTheNewestFixAfterAskingAndNullWhenDenied() {
    val activity = startApp().get()
    val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    // The GPS fix at time 2000 gets latitude 2.0 and the network fix at time 1000 gets 1.0. The
    // expected latitude of 2.0 shows that the newer fix is chosen.
    for ((provider, time) in listOf(LocationManager.GPS_PROVIDER to 2000L, LocationManager.NETWORK_PROVIDER to 1000L)) {
      locations.setProviderEnabled(provider, true)
      locations.setLastKnownLocation(provider, Location(provider).apply {
        latitude = time / 1000.0; longitude = 3.0; this.time = time
      })
    }
    val denied = activity.dart("getLocation")
    activity.answerPermissions(PERMISSION_DENIED)
    // A denial answers null rather than an error.
    assertTrue(denied.answered)
    assertNull(denied.value)
    val asked = activity.dart("getLocation")
    activity.answerPermissions(PERMISSION_GRANTED)
    assertEquals(mapOf("lat" to 2.0, "lng" to 3.0), asked.value)
    shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
    // With the permission already held, no request is made, and the newest fix comes back
    // directly.
    assertEquals(mapOf("lat" to 2.0, "lng" to 3.0), activity.dart("getLocation").value)
  }

  @Test fun playAudioPlaysOneClipAndFreesItAtCompletion() {
    val activity = startApp().get()
    val clip = File(activity.filesDir, "clip.m4a").apply { writeText("audio") }.path
    // Tells the shadow player that the clip lasts 1000 ms, so idling for two seconds reaches
    // completion.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), ShadowMediaPlayer.MediaInfo(1000, 0))
    assertTrue(activity.dart("playAudio", "path" to clip).answered)
    assertTrue(activity.player!!.isPlaying)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    // At completion the player is released and the field is cleared.
    assertNull(activity.player)
    assertEquals("AUDIO_PLAY_FAILED", activity.dart("playAudio", "path" to "/missing.m4a").errorCode)
    // An empty path answers null rather than an error, and stopAudio also answers null.
    assertNull(activity.dart("playAudio", "path" to "").value)
    assertNull(activity.dart("stopAudio").value)
  }

  @Test fun audioRecordingAsksForTheMicrophoneThenRecordsAnM4a() {
    val activity = startApp().get()
    val denied = activity.dart("startAudioRecording")
    activity.answerPermissions(PERMISSION_DENIED)
    // A denied microphone answers an error code, unlike the null given for a denied location.
    assertEquals("AUDIO_PERMISSION_DENIED", denied.errorCode)
    val started = activity.dart("startAudioRecording")
    activity.answerPermissions(PERMISSION_GRANTED)
    val path = started.value as String
    assertEquals(File(activity.filesDir, "media/audio"), File(path).parentFile)
    assertTrue(path.endsWith(".m4a"))
    val stopped = activity.dart("stopAudioRecording").value as Map<*, *>
    assertEquals(path, stopped["path"])
    assertTrue(stopped["durationMs"] as Int >= 0)
    // A second stop, with nothing recording, answers null.
    assertTrue(activity.dart("stopAudioRecording").let { it.answered && it.value == null })
  }

  @Test fun aFailedStopDeletesTheRecordingAndReleasesTheRecorder() {
    val activity = startApp().get()
    val file = File(activity.filesDir, "partial.m4a").apply { writeText("partial") }
    activity.recordingFile = file
    var released = false
    // Plants a recorder whose stop throws and whose release is recorded, set directly into the
    // activity's fields next to a partial file.
    activity.recorder = object : MediaRecorder(activity) {
      override fun stop() = throw IllegalStateException("no valid audio data")
      override fun release() { released = true; super.release() }
    }
    // The failed stop answers AUDIO_STOP_FAILED, deletes the file, releases the recorder and
    // clears the field.
    assertEquals("AUDIO_STOP_FAILED", activity.dart("stopAudioRecording").errorCode)
    assertFalse(file.exists())
    assertTrue(released)
    assertNull(activity.recorder)
  }
}
