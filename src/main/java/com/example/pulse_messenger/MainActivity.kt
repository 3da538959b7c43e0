/*
 * Hosts the Flutter UI and serves a native method channel for picking images and documents,
 * recording audio, recording video through a separate activity, checking permissions, reading
 * location and handling call notifications. An action that waits on an activity or a permission
 * request keeps its Result in pendingResult. onActivityResult or onRequestPermissionsResult later
 * takes that Result, clears it and answers it. Call intents become maps through callDataFromIntent
 * and are forwarded as callNotificationAction, or held in pendingNotification while no channel
 * exists. Picked and recorded media are written under filesDir.
 */
package com.example.pulse_messenger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import app.keyevent.KeyEventChannelHandler
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import java.io.IOException

class MainActivity : FlutterFragmentActivity() {
  companion object {
    const val REQUEST_NONE = 0

    /**
     * A null intent or any notificationType other than "call" gives null. Missing extras get
     * defaults, so an intent with only callId=42 gives {type=call, action=open, callId=42,
     * chatId=""}.
     */
    fun callDataFromIntent(intent: Intent?): Map<String, Any?>? {
      if (intent?.getStringExtra("notificationType") != "call") return null
      return mapOf(
        "type" to "call",
        "action" to (intent.getStringExtra("action") ?: "open"),
        "callId" to (intent.getStringExtra("callId") ?: ""),
        "chatId" to (intent.getStringExtra("chatId") ?: "")
      )
    }
  }

  val channelName = "wizme/native_media"
  /**
   * These request codes are matched in onActivityResult and onRequestPermissionsResult, so each
   * must be distinct.
   */
  val REQUEST_PICK_IMAGE = 4101
  val REQUEST_VIDEO = 4102
  val REQUEST_AUDIO_PERMISSION = 4103
  val REQUEST_VIDEO_PERMISSION = 4104
  val REQUEST_CHECK_PERMISSION = 4105
  val REQUEST_LOCATION_PERMISSION = 4106
  val REQUEST_PICK_DOCUMENT = 4107
  val REQUEST_PICK_MULTI_IMAGES = 4108

  var methodChannel: MethodChannel? = null
  /**
   * A non-null value means one action is still waiting for its answer, and only one may wait at a
   * time.
   */
  var pendingResult: MethodChannel.Result? = null
  var recorder: MediaRecorder? = null
  var recordingFile: File? = null
  var recordingStartMillis: Long = 0
  var player: MediaPlayer? = null
  val messagesChannelId = "wizme_messages"
  val callsChannelId = "wizme_calls"

  /**
   * On false, the new result has already been answered with BUSY and the waiting one is left
   * untouched, so the caller must stop there.
   */
  fun beginAction(result: MethodChannel.Result): Boolean {
    if (pendingResult != null) {
      result.error("BUSY", "Another native media action is already running", null)
      return false
    }
    pendingResult = result
    return true
  }

  /**
   * The method scans the enabled providers and keeps the fix with the latest time. For example,
   * gps at t=1000 and network at t=2000 gives network. It returns null when no provider has a fix
   * or when any call throws, such as without location permission.
   */
  fun lastKnownLocationMap(): Map<String, Any?>? {
    return try {
      val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
      val providers = manager.getProviders(true)
      var best: Location? = null
      for (provider in providers) {
        val location = manager.getLastKnownLocation(provider) ?: continue
        // The comparison is strict, so on equal times the provider listed first wins.
        if (best == null || location.time > best.time) best = location
      }
      best?.let { mapOf("lat" to it.latitude, "lng" to it.longitude) }
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Playback stops and any earlier recorder is released before a new one starts. The output is AAC
   * in MPEG-4 at 96 kbps and 44.1 kHz, written to media/audio/voice_<millis>.m4a, and the result
   * is the absolute path.
   */
  fun startAudioRecording(result: MethodChannel.Result) {
    try {
      releasePlayer()
      recorder?.release()
      val dir = File(filesDir, "media/audio").apply { mkdirs() }
      val file = File(dir, "voice_${System.currentTimeMillis()}.m4a")
      // Android 12 and later use the Context constructor, and older versions use the no-argument
      // one.
      val nextRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorder(this)
      } else {
        MediaRecorder()
      }
      // The recorder is stored before prepare and start so that the catch block can release it if
      // either of them throws.
      recorder = nextRecorder
      nextRecorder.apply {
        setAudioSource(MediaRecorder.AudioSource.MIC)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        setAudioEncodingBitRate(96_000)
        setAudioSamplingRate(44_100)
        setOutputFile(file.absolutePath)
        prepare()
        start()
      }
      // These fields are set only after start succeeds.
      recordingFile = file
      recordingStartMillis = System.currentTimeMillis()
      result.success(file.absolutePath)
    } catch (error: Exception) {
      // This releases the new recorder when its prepare or start failed, and clears it, so a
      // half-built recorder never stays current.
      recorder?.release()
      recorder = null
      recordingFile = null
      result.error("AUDIO_START_FAILED", error.message, null)
    }
  }

  /**
   * Stop and release are wrapped separately, so a stop that throws in the wrong state still lets
   * release run, and player always ends up null.
   */
  fun releasePlayer() {
    try { player?.stop() } catch (_: Exception) {}
    try { player?.release() } catch (_: Exception) {}
    player = null
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    // The activity's own flutterFragment is used, falling back to the fragment tagged
    // "flutter_fragment".
    val existingFragment = flutterFragment
      ?: supportFragmentManager.findFragmentByTag("flutter_fragment") as FlutterFragment?
    // Plugins are registered here unless the existing fragment says otherwise.
    if (existingFragment == null || !existingFragment.isFlutterEngineInjected) {
      GeneratedPluginRegistrant.registerWith(flutterEngine)
    }
    val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
    methodChannel = channel
    // This replaces pendingNotification with the launch intent's call data, or with null when the
    // intent is not a call.
    pendingNotification = callDataFromIntent(intent)
    channel.setMethodCallHandler(KeyEventChannelHandler(this))
  }

  /**
   * pendingResult is taken and cleared before any other work, so each result is answered at most
   * once, even when a branch throws. A cancelled activity answers success(null), not an error.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    val result = pendingResult
    pendingResult = null
    if (result == null) return
    if (resultCode != Activity.RESULT_OK) {
      result.success(null)
      return
    }
    try {
      when (requestCode) {
        REQUEST_PICK_IMAGE -> {
          val uri = data?.data
          if (uri == null) {
            result.success(null)
          } else {
            val extension = resolveFileExtension(uri, "jpg")
            val path = copyUriToFile(uri, "media/images", "image", extension)
            result.success(path)
          }
        }
        // A multi-select returns clipData, while a single pick may come back only in data. If
        // neither is present the answer is an empty list.
        REQUEST_PICK_MULTI_IMAGES -> {
          val uris = mutableListOf<String>()
          val clip = data?.clipData
          if (clip != null) {
            for (i in 0 until clip.itemCount) {
              val uri = clip.getItemAt(i).uri
              val ext = resolveFileExtension(uri, "jpg")
              uris.add(copyUriToFile(uri, "media/images", "image", ext))
            }
          } else {
            val uri = data?.data
            if (uri != null) {
              val ext = resolveFileExtension(uri, "jpg")
              uris.add(copyUriToFile(uri, "media/images", "image", ext))
            }
          }
          result.success(uris)
        }
        REQUEST_PICK_DOCUMENT -> {
          val uri = data?.data
          if (uri == null) {
            result.success(null)
          } else {
            val extension = resolveFileExtension(uri, "bin")
            val path = copyUriToFile(uri, "media/documents", "document", extension)
            result.success(path)
          }
        }
        REQUEST_VIDEO -> {
          val path = data?.getStringExtra("path")
          if (path == null) {
            result.success(null)
          } else {
            result.success(
              mapOf(
                "path" to path,
                "durationMs" to data!!.getIntExtra("durationMs", 0),
                "thumbnailPath" to data.getStringExtra("thumbnailPath")
              )
            )
          }
        }
        else -> result.success(null)
      }
    } catch (error: Exception) {
      // If one copy fails among several images, the whole call answers with this error, not with a
      // partial list.
      result.error("MEDIA_COPY_FAILED", error.message, null)
    }
  }

  var pendingNotification: Map<String, Any?>? = null

  /**
   * setIntent makes getIntent return the newest intent, and intents that are not calls are
   * ignored.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    callDataFromIntent(intent)?.let { data ->
      val channel = methodChannel
      if (channel == null) {
        pendingNotification = data
      } else {
        channel.invokeMethod("callNotificationAction", data)
      }
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray,
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // With no waiting result the callback does nothing, and unknown request codes also leave
    // pendingResult in place.
    val result = pendingResult ?: return
    when (requestCode) {
      REQUEST_AUDIO_PERMISSION -> {
        pendingResult = null
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // startAudioRecording answers the result itself.
          startAudioRecording(result)
        } else {
          result.error("AUDIO_PERMISSION_DENIED", "Record audio permission denied", null)
        }
      }
      REQUEST_VIDEO_PERMISSION -> {
        // Every requested permission, camera and microphone, must be granted.
        if (grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
          pendingResult = null
          result.error("VIDEO_PERMISSION_DENIED", "Camera or microphone permission denied", null)
          return
        }
        // pendingResult stays set because the same result is answered when REQUEST_VIDEO comes
        // back in onActivityResult.
        startActivityForResult(Intent(this, VideoMessageRecorderActivity::class.java), REQUEST_VIDEO)
      }
      REQUEST_CHECK_PERMISSION -> {
        pendingResult = null
        // Only the first permission in the request counts here.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        result.success(granted)
      }
      REQUEST_LOCATION_PERMISSION -> {
        pendingResult = null
        // Any single grant, such as coarse without fine, is enough to read the location.
        if (grantResults.isNotEmpty() && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
          result.success(lastKnownLocationMap())
        } else {
          result.success(null)
        }
      }
    }
  }


  /**
   * The action is stored as given, even when null, and callDataFromIntent then reports it as
   * "open".
   */
  fun createCallIntent(action: String?, callId: String?, chatId: String?): Intent {
    return Intent(this, MainActivity::class.java).apply {
      putExtra("notificationType", "call")
      putExtra("action", action)
      putExtra("callId", callId ?: "")
      putExtra("chatId", chatId ?: "")
    }
  }

  @Throws(IOException::class)
  fun copyUriToFile(uri: Uri, directory: String, prefix: String, extension: String): String {
    // createTempFile adds a unique suffix, so a picked image becomes for example
    // media/images/image_<millis>_<suffix>.png.
    val dir = File(filesDir, directory).apply { mkdirs() }
    // Millisecond timestamps name the files; a unique suffix keeps two copies made within the same
    // millisecond apart.
    val out = File.createTempFile("${prefix}_${System.currentTimeMillis()}_", ".${extension}", dir)
    // openInputStream may return null, in which case requireNotNull throws. The output file has
    // already been created at that point, and onActivityResult reports the exception as
    // MEDIA_COPY_FAILED.
    contentResolver.openInputStream(uri).use { input ->
      out.outputStream().use { output ->
        requireNotNull(input)
        input.copyTo(output, bufferSize = 8192)
      }
    }
    return out.absolutePath
  }

  /**
   * The MIME type is matched by substring and the first match wins. For example, "image/png" gives
   * png, "video/3gpp" gives 3gp, and "image/jpeg" or an unknown type gives the fallback.
   */
  fun resolveFileExtension(uri: Uri, fallback: String): String {
    val type = contentResolver.getType(uri) ?: return fallback
    return when {
      type.contains("png") -> "png"
      type.contains("webp") -> "webp"
      type.contains("gif") -> "gif"
      type.contains("mp4") -> "mp4"
      type.contains("3gpp") -> "3gp"
      else -> fallback
    }
  }

}
