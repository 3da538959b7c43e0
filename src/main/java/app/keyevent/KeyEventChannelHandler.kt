/*
 * Serves a Flutter method channel by running platform work on a MainActivity: opening URLs and
 * files, starting system pickers and media activities, asking for permissions, posting message and
 * call notifications, and playing or recording audio. Calls that need a picker, another activity
 * or a permission dialog first hand the result to activity.beginAction, then start the activity or
 * request, and this method does not answer that result itself; every other call answers at once.
 * Playback and recording state is kept on the activity, so stopAudioRecording only returns data
 * after startAudioRecording has set up the recorder and file. The same type also acts as a
 * message-channel reply that forwards a "handled" flag to a KeyEventCallback.
 */
package app.keyevent

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.example.pulse_messenger.MainActivity
import com.example.pulse_messenger.VideoMessageRecorderActivity
import com.example.pulse_messenger.VideoPlayerActivity
import notifications.NotificationHelper
import input.KeyEventCallback
import org.json.JSONObject
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale

/**
 * The two interfaces read target differently: onMethodCall needs it to be a MainActivity, while
 * reply needs it to be another KeyEventChannelHandler whose own target is a KeyEventCallback.
 */
class KeyEventChannelHandler(private val target: Any) : MethodChannel.MethodCallHandler,
        BasicMessageChannel.Reply<Any?> {
    /**
     * Reads the "handled" flag and always calls onHandled, even when the reply is null or
     * unreadable; for example {"handled":true} gives onHandled(true), and a null reply gives
     * onHandled(false).
     */
    override fun reply(reply: Any?) {
        var handled = false
        try {
            val json = reply as JSONObject?
            if (json != null) {
                // getBoolean throws JSONException when the key is missing or not a boolean, so
                // handled keeps its default of false and the error is only logged.
                handled = json.getBoolean("handled")
            }
        } catch(e: org.json.JSONException) {
            Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
        }
        ((target as KeyEventChannelHandler).target as KeyEventCallback).onHandled(handled)
    }

    /**
     * Dispatches on call.method; each branch answers through result or hands it to beginAction,
     * and names with no branch get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = target as MainActivity
        when (call.method) {
            "openUrl" -> {
                val url = call.argument<String>("url")
                // A null, empty or whitespace-only url answers false without trying to start
                // anything.
                if (url.isNullOrBlank()) {
                    result.success(false)
                } else {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        activity.startActivity(intent)
                        result.success(true)
                    } catch (ignored: Exception) {
                        result.success(false)
                    }
                }
            }
            "pickImage" -> {
                // When beginAction refuses, the branch returns without starting the picker and
                // without answering result here.
                if (!activity.beginAction(result)) return
                // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream;
                // each picker passes its own request code so its answer can be told apart.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "image/*"
                }
                activity.startActivityForResult(intent, activity.REQUEST_PICK_IMAGE)
            }
            "pickDocument" -> {
                if (!activity.beginAction(result)) return
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
                activity.startActivityForResult(intent, activity.REQUEST_PICK_DOCUMENT)
            }
            "pickImages" -> {
                if (!activity.beginAction(result)) return
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "image/*"
                    // EXTRA_ALLOW_MULTIPLE lets the user select more than one image in the same
                    // picker.
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
                activity.startActivityForResult(intent, activity.REQUEST_PICK_MULTI_IMAGES)
            }
            "getFilesDir" -> {
                result.success(activity.filesDir.absolutePath)
            }
            "requestNotificationPermission" -> {
                // Before API 33 notifications need no runtime permission, so true is returned at
                // once, as it is when the permission is already granted; only the remaining case
                // opens a permission dialog.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    result.success(true)
                } else {
                    if (!activity.beginAction(result)) return
                    activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), activity.REQUEST_CHECK_PERMISSION)
                }
            }
            "showNotification" -> {
                // Any argument may be null; only type equal to "call" selects the call channel,
                // icon, category, priority and actions, and every other value, null included, is
                // treated as a message.
                val type = call.argument<String>("type")
                val title = call.argument<String>("title")
                val body = call.argument<String>("body")
                val callId = call.argument<String>("callId")
                val chatId = call.argument<String>("chatId")
                try {
                    val sdkInt = Build.VERSION.SDK_INT
                    val callChannelId = activity.callsChannelId
                    val messageChannelId = activity.messagesChannelId
                    // Channels exist only from API 26, so both are built and registered on each
                    // call there; registering an existing channel id again does not reset the
                    // settings the user changed for it.
                    if (sdkInt >= Build.VERSION_CODES.O) {
                        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                        // Канал для обычных сообщений
                        NotificationHelper.prepare()
                        val messagesChannel: NotificationChannel = NotificationHelper.messagesChannel(messageChannelId)

                        // Канал для звонков
                        NotificationHelper.prepare()
                        val callsChannel: NotificationChannel = NotificationHelper.callsChannel(callChannelId)

                        manager.createNotificationChannel(messagesChannel)
                        manager.createNotificationChannel(callsChannel)
                    }

                    val channelId = if (type == "call") callChannelId else messageChannelId
                    val icon = if (type == "call") android.R.drawable.sym_action_call else android.R.drawable.sym_action_chat

                    // From API 26 the builder is bound to the chosen channel id; older devices use
                    // the channel-less constructor.
                    val builder = if (sdkInt >= Build.VERSION_CODES.O) {
                        NotificationHelper.builder(activity, channelId)
                    } else {
                        Notification.Builder(activity)
                    }

                    // Настройка категорий и видимости
                    builder.setCategory(if (type == "call") Notification.CATEGORY_CALL else Notification.CATEGORY_MESSAGE)
                    builder.setVisibility(Notification.VISIBILITY_PUBLIC) // Видно даже на заблокированном экране
                    if (type == "call") {
                        // Priority decides how loud the notification is only on devices below API
                        // 26; from API 26 the channel's importance decides it.
                        builder.setPriority(Notification.PRIORITY_HIGH)
                    }

                    if (type == "call") {
                        // Assigning flags replaces any flags createCallIntent may have set, so all
                        // three intents carry exactly NEW_TASK and SINGLE_TOP.
                        val baseFlags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        val openIntent = activity.createCallIntent("open", callId, chatId).apply { flags = baseFlags }
                        val acceptIntent = activity.createCallIntent("accept", callId, chatId).apply { flags = baseFlags }
                        val declineIntent = activity.createCallIntent("decline", callId, chatId).apply { flags = baseFlags }

                        // FLAG_UPDATE_CURRENT makes a newer call notification refresh the extras
                        // of a matching earlier PendingIntent, and the three distinct request
                        // codes keep open, accept and decline from ever collapsing into one.
                        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        val openPending = PendingIntent.getActivity(activity, 9201, openIntent, pendingFlags)
                        val acceptPending = PendingIntent.getActivity(activity, 9202, acceptIntent, pendingFlags)
                        val declinePending = PendingIntent.getActivity(activity, 9203, declineIntent, pendingFlags)

                        builder.setContentIntent(openPending)
                        // The same open intent serves as the tap action and as the full-screen
                        // intent, so a call can take over the screen while the device is in use or
                        // locked.
                        builder.setFullScreenIntent(openPending, true)
                        // Actions appear in the order they are added, so decline is shown before
                        // accept.
                        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Отклонить", declinePending)
                        builder.addAction(android.R.drawable.sym_action_call, "Принять", acceptPending)
                    }

                    // A missing title falls back to a fixed default and a missing body to an empty
                    // string; auto-cancel removes the notification when it is tapped.
                    val notification = builder.setSmallIcon(icon)
                        .setContentTitle(title ?: "WizME")
                        .setContentText(body ?: "")
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .build()

                    val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // The id comes from the current time reduced modulo Int.MAX_VALUE, so it
                    // always fits in a non-negative Int; for example 4294967296 ms gives id 2.
                    // Each call thus adds a new notification, though two posted in the same
                    // millisecond share an id and the second replaces the first.
                    manager.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
                    result.success(null)
                } catch (e: Exception) {
                    // Any exception while building or posting, including a failed argument cast,
                    // becomes a NOTIFICATION_FAILED error carrying its message.
                    result.error("NOTIFICATION_FAILED", e.message, null)
                }
            }

            "getInitialNotificationAction" -> {
                // Read then clear: the stored action is returned once, and a second call returns
                // null until the activity stores another one.
                result.success(activity.pendingNotification)
                activity.pendingNotification = null
            }
            "getLocation" -> {
                // The dialog opens only when neither coarse nor fine location is granted; with
                // either one granted the last known location is answered at once.
                if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (!activity.beginAction(result)) return
                    activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), activity.REQUEST_LOCATION_PERMISSION)
                } else {
                    result.success(activity.lastKnownLocationMap())
                }
            }
            "playAudio" -> {
                val path = call.argument<String>("path")
                // An empty or missing path answers null, the same as a successful start.
                if (path.isNullOrEmpty()) {
                    result.success(null)
                } else {
                    try {
                        activity.releasePlayer()
                        val mediaPlayer = MediaPlayer()
                        // The new player is stored on the activity before setup so that the
                        // releasePlayer call in the failure branch reaches this same player.
                        activity.player = mediaPlayer
                        mediaPlayer.setDataSource(path)
                        mediaPlayer.setOnCompletionListener(PlaybackCompletionListener(activity))
                        // prepare is synchronous and blocks the calling thread until the file is
                        // ready; it throws for unreadable or unsupported paths, which leads to
                        // AUDIO_PLAY_FAILED.
                        mediaPlayer.prepare()
                        mediaPlayer.start()
                        result.success(null)
                    } catch (e: Exception) {
                        activity.releasePlayer()
                        result.error("AUDIO_PLAY_FAILED", e.message, null)
                    }
                }
            }
            "stopAudio" -> {
                activity.releasePlayer()
                result.success(null)
            }
            "startAudioRecording" -> {
                // Without the microphone permission a dialog is requested; with it the activity
                // starts recording and takes over result.
                if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                    if (!activity.beginAction(result)) return
                    activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), activity.REQUEST_AUDIO_PERMISSION)
                } else {
                    activity.startAudioRecording(result)
                }
            }
            "stopAudioRecording" -> {
                val recorder = activity.recorder
                val recordingFile = activity.recordingFile
                // With no active recorder or file, stop is a no-op that answers null, so calling
                // stop twice is harmless.
                if (recorder == null || recordingFile == null) {
                    result.success(null)
                } else {
                    try {
                        // MediaRecorder.stop throws a RuntimeException when no valid data was
                        // captured, for example when stopped right after starting, which sends
                        // control to the catch branch.
                        recorder.stop()
                        recorder.release()
                        // Elapsed time is clamped at zero in case the clock moved back; a start at
                        // 10000 ms and a stop at 12500 ms give durationMs 2500.
                        val durationMs = (System.currentTimeMillis() -
                                activity.recordingStartMillis).coerceAtLeast(0L)
                        result.success(mapOf("path" to recordingFile.absolutePath, "durationMs" to
                                durationMs.toInt()))
                    } catch (e: Exception) {
                        // The partial file is deleted and the recorder released on failure.
                        // finally clears the recorder state on every path, so a second stop
                        // returns null.
                        recorder.release()
                        recordingFile.delete()
                        result.error("AUDIO_STOP_FAILED", e.message, null)
                    } finally {
                        activity.recorder = null
                        activity.recordingFile = null
                        activity.recordingStartMillis = 0L
                    }
                }
            }
            "captureVideo" -> {
                // Video capture needs both camera and microphone, so missing either one requests
                // both together.
                if (activity.checkSelfPermission(Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED ||
                    activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                    if (!activity.beginAction(result)) return
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                        activity.REQUEST_VIDEO_PERMISSION)
                } else {
                    // With both permissions granted, the recorder activity is still gated by
                    // beginAction before it is launched for a result.
                    if (!activity.beginAction(result)) return
                    activity.startActivityForResult(
                         Intent(activity, VideoMessageRecorderActivity::class.java),
                         activity.REQUEST_VIDEO,
                    )
                }
            }
            "openVideo" -> {
                val path = call.argument<String>("path")
                if (path.isNullOrEmpty()) {
                    result.success(null)
                } else {
                    // The player activity receives the path as an extra, and the call answers null
                    // at once without waiting for playback to end.
                    activity.startActivity(
                            Intent(activity, VideoPlayerActivity::class.java)
                                    .putExtra("path", path),
                    )
                    result.success(null)
                }
            }
            "openDocument" -> {
                val path = call.argument<String>("path")
                if (path.isNullOrEmpty()) {
                    result.success(false)
                } else {
                    try {
                        // http and https paths are opened as web URIs; any other path is treated
                        // as a local file and turned into a content URI through the app's
                        // FileProvider authority, which throws for files outside its configured
                        // roots and so answers false.
                        val uri = if (path.startsWith("http://") || path.startsWith("https://")) {
                            Uri.parse(path)
                        } else {
                            val file = File(path)
                            FileProvider.getUriForFile(activity,
                                "${activity.packageName}.fileprovider", file)
                        }
                        val mimeType = if (path.startsWith("http://") || path.startsWith("https://")) {
                            "*/*"
                        } else {
                            val file = File(path)
                            val extension = file.extension.lowercase(Locale.ROOT)
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
                        }
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, mimeType)
                            // The read grant lets the app chosen by the user open the content URI;
                            // NEW_TASK is added on the inner intent.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        // A chooser lets the user pick the viewer every time, and true only means
                        // the chooser was started.
                        activity.startActivity(Intent.createChooser(intent, "Открыть файл"))
                        result.success(true)
                    } catch (_: Exception) {
                        result.success(false)
                    }
                }
            }
            else -> {
                // Method names with no branch report notImplemented so the Dart side can tell them
                // apart from failures.
                result.notImplemented()
            }
        }
    }
}
