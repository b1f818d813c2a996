package events

/** Where a stream's events go; the caller supplies it. */
interface EventSink
