// Stand-in for Flutter's embedding (the engine is not served here): the activity makes its
// FlutterFragment and FlutterEngine when created and hands the engine to configureFlutterEngine.
package io.flutter.embedding.android

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine

/** A launch with a cached engine id runs on an engine that the host injected. */
class FlutterFragment(val flutterEngine: FlutterEngine, val isFlutterEngineInjected: Boolean) : Fragment()

open class FlutterFragmentActivity : FragmentActivity() {
  protected var flutterFragment: FlutterFragment? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val fragment = FlutterFragment(FlutterEngine(), intent.hasExtra("cached_engine_id"))
    supportFragmentManager.fragmentsByTag["flutter_fragment"] = fragment
    flutterFragment = fragment
    configureFlutterEngine(fragment.flutterEngine)
  }

  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
