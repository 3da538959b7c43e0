/*
 * Suspends a producer coroutine until its channel closes, then runs a cleanup block. The function
 * first checks that it runs in the producer's own job, then registers a close handler that resumes
 * it. The finally clause runs the block after a close or a cancellation.
 */
package app.channel

import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine

object CallbackFlows {
  val instance = ProducerCloseAwaiter()

  // Suspends until the producer's channel is closed, then always runs block.
  suspend fun produceUntilClosed(
    producer: ProducerScope<*>,
    block: () -> Unit
  ) {
    check(coroutineContext[Job] === producer) {
      "awaitClose() can only be invoked from the producer context"
    }

    try {
      suspendCancellableCoroutine<Unit> { continuation ->
        producer.invokeOnClose { continuation.resume(Unit) }
      }
    } finally {
      block()
    }
  }
}
