/*
 * Carries one crash event's session id, time in seconds and custom keys.
 */
package crashmodel

data class EventMetadata(val sessionId: String, val timestampSeconds: Long, val customKeys: Map<String, String>?)
