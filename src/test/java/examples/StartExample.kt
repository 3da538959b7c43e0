package examples

import com.example.pulse_messenger.dart
import com.example.pulse_messenger.startApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The start: Robolectric starts MainActivity as Android does, and this plays the Dart side's part,
// calling a few channel methods and printing what each answers. Run: mvn test -Dtest=StartExample
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test fun start() {
    val activity = startApp().get()
    val calls = listOf(
      "getFilesDir" to emptyArray(),
      "openUrl" to arrayOf("url" to "https://example.com"),
      "openUrl" to arrayOf("url" to " "),
      "getInitialNotificationAction" to emptyArray(),
      "showNotification" to arrayOf("title" to "Анна", "body" to "Привет"),
      "unknownMethod" to emptyArray<Pair<String, Any?>>(),
    )
    for ((method, arguments) in calls) {
      println("$method ${arguments.toMap()} -> ${activity.dart(method, *arguments)}")
    }
  }
}
