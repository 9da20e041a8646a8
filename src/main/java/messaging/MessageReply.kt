/*
 * Declares a single-method callback that receives one reply value, which may be null.
 */
package messaging

fun interface MessageReply {
    fun send(reply: Any?)
}
