package com.example.pulse_messenger

import android.content.Intent
import io.flutter.embedding.android.FlutterFragment
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

// Starts MainActivity as Android does and plays the Dart side of its channel.
fun startApp(intent: Intent? = null): ActivityController<MainActivity> =
  Robolectric.buildActivity(MainActivity::class.java, intent).setup()

fun MainActivity.messenger() = (supportFragmentManager.findFragmentByTag("flutter_fragment")
  as FlutterFragment).flutterEngine.dartExecutor.binaryMessenger

fun MainActivity.dart(method: String, vararg arguments: Pair<String, Any?>) =
  messenger().callFromDart(channelName, method, if (arguments.isEmpty()) null else mapOf(*arguments))
