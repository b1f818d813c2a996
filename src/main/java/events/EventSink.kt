package events

/** Where a stream's events go; the caller supplies it. */
fun interface EventSink {
    /**
     * The event may be null.
     */
    fun success(event: Any?)
}
