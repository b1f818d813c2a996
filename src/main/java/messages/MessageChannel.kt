/*
 * Makes the bridge's MessageChannel available under this package too.
 */
package messages

typealias MessageChannel = app.bridge.MessageChannel
