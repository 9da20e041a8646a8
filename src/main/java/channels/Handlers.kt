/*
 * Channel callbacks: one answers an incoming call, the other takes a reply.
 */
package channels

import messaging.MessageReply

fun interface MessageHandler {
    fun handleCall(message: Any?, reply: MessageReply)
}

fun interface ReplyHandler {
    fun onReply(message: Any?)
}
