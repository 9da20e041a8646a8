/*
 * Holds a deferred channel reply and turns errors into the three-item list that the channel sends
 * back.
 */
package pigeon

import android.util.Log
import messaging.MessageReply
import webview.ChannelError

/** A reply that waits for a task: values are sent once it completes, kind tells its outcome's type. */
class PendingReply(@JvmField val kind: Int, @JvmField val values: MutableList<Any?>, @JvmField val reply: MessageReply) {
    /** Sends the error envelope [code, message, details]. */
    fun fail(error: Throwable) {
        reply.send(
            if (error is ChannelError) listOf(error.errorCode, error.errorMessage, error.errorDetails)
            else listOf(error.javaClass.simpleName, error.toString(), "Cause: ${error.cause}, Stacktrace: ${Log.getStackTraceString(error)}")
        )
    }
}

class RecordResult

class DefaultResult
