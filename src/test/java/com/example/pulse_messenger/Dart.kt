package com.example.pulse_messenger

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_GRANTED
import io.flutter.embedding.android.FlutterFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Starts MainActivity as Android does and plays the Dart side of its channel.
fun startApp(intent: Intent? = null): ActivityController<MainActivity> =
  Robolectric.buildActivity(MainActivity::class.java, intent).setup()

fun MainActivity.messenger() = (supportFragmentManager.findFragmentByTag("flutter_fragment")
  as FlutterFragment).flutterEngine.dartExecutor.binaryMessenger

fun MainActivity.dart(method: String, vararg arguments: Pair<String, Any?>) =
  messenger().callFromDart(channelName, method, if (arguments.isEmpty()) null else mapOf(*arguments))

// The user answers the permission request the activity made, through the system's dialog.
fun MainActivity.answerPermissions(result: Int) {
  val request = shadowOf(this).nextStartedActivityForResult.intent
  val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
  if (result == PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names)
  shadowOf(this).receiveResult(request, Activity.RESULT_OK, Intent()
    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
}

// The other app answers the picker the activity started.
fun MainActivity.answerPicker(resultCode: Int, data: Intent?) =
  shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, resultCode, data)
