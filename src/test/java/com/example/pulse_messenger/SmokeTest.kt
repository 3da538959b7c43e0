package com.example.pulse_messenger

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
  @Test fun smoke() {
    val activity = startApp().get()
    println(activity.packageName)
    assertEquals(activity.filesDir.absolutePath, activity.dart("getFilesDir").value)
  }
}
