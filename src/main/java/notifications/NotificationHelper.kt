package notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager

object NotificationHelper {
  // Called before each channel is made; the channels need nothing set up first.
  fun prepare() {}

  fun messagesChannel(id: String) =
    NotificationChannel(id, "Сообщения", NotificationManager.IMPORTANCE_DEFAULT)

  // Calls ring with the ringtone and pop up over other apps.
  fun callsChannel(id: String) =
    NotificationChannel(id, "Звонки", NotificationManager.IMPORTANCE_HIGH).apply {
      setSound(
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
      )
    }

  fun builder(context: Context, channelId: String) = Notification.Builder(context, channelId)
}
