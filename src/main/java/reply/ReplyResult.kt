/*
 * Another name for channel.MethodResult, used from package reply.
 */
package reply

typealias ReplyResult = channel.MethodResult
