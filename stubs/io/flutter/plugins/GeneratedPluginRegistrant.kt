// Stand-in for the registrant the Flutter tool writes in an app build; this build has no plugins.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
  fun registerWith(flutterEngine: FlutterEngine) {}
}
