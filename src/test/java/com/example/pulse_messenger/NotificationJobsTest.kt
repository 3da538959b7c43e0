/*
 * Robolectric tests post notifications through the showNotification channel method and read the
 * one posted notification back from the shadow NotificationManager. The second test follows a call
 * notification's accept action back into the activity in two ways: through newIntent on the
 * running activity, and as the intent of a fresh launch.
 */
package com.example.pulse_messenger

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
  /**
   * single() fails the test unless exactly one notification was posted.
   */
  private fun MainActivity.posted() =
    shadowOf(getSystemService(NotificationManager::class.java)).allNotifications.single()

  @Test fun aMessageIsPostedOnTheMessagesChannelWithDefaults() {
    val activity = startApp().get()
    // With no title given, the notification carries the default app title.
    activity.dart("showNotification", "type" to "message", "body" to "Привет")
    val posted = activity.posted()
    assertEquals("wizme_messages", posted.channelId)
    assertEquals(Notification.CATEGORY_MESSAGE, posted.category)
    assertEquals("WizME", posted.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Привет", posted.extras.getString(Notification.EXTRA_TEXT))
    val manager = activity.getSystemService(NotificationManager::class.java)!!
    // The calls channel is created with high importance.
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("wizme_calls").importance)
  }

  @Test fun acceptingACallReachesDartFromTheRunningAppAndFromALaunch() {
    val controller = startApp()
    val activity = controller.get()
    activity.dart("showNotification", "type" to "call", "title" to "Анна", "callId" to "c7", "chatId" to "h2")
    val posted = activity.posted()
    assertEquals("wizme_calls", posted.channelId)
    assertEquals(Notification.CATEGORY_CALL, posted.category)
    // The full-screen intent is the same PendingIntent as the content intent.
    assertEquals(posted.contentIntent, posted.fullScreenIntent)
    assertEquals(listOf("Отклонить", "Принять"), posted.actions.map { it.title })
    assertEquals("open", shadowOf(posted.contentIntent).savedIntent.getStringExtra("action"))
    val accept = shadowOf(posted.actions[1].actionIntent).savedIntent
    // Delivering the accept intent to the running activity pushes callNotificationAction to Dart
    // at once.
    controller.newIntent(accept)
    val sent = activity.messenger().sentToDart.single()
    val data = mapOf("type" to "call", "action" to "accept", "callId" to "c7", "chatId" to "h2")
    assertEquals("callNotificationAction" to data, sent.method to sent.arguments)
    // Launching with the same intent offers the same data through getInitialNotificationAction
    // instead.
    assertEquals(data, startApp(accept).get().dart("getInitialNotificationAction").value)
  }
}
