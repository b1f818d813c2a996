/*
 * An event carries its type and payload; a one-method subscriber handles it.
 */
package pubsub

class PublishedEvent(val type: Class<*>, val payload: Any?)

fun interface EventSubscriber {
    fun handle(event: PublishedEvent)
}
