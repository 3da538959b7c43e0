package input

/** Told whether the Dart side handled a key event. */
fun interface KeyEventCallback {
  fun onHandled(handled: Boolean)
}
