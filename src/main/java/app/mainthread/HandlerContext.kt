package app.mainthread

import android.os.Handler

/** The main thread's asynchronous handler, as MainHandlers makes it. */
class HandlerContext(val handler: Handler)
