package app.channel

/** The instance CallbackFlows holds; produceUntilClosed does the waiting. */
class ProducerCloseAwaiter
