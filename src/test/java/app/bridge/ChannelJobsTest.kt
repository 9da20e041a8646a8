package app.bridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pigeon.DefaultResult
import pigeon.PendingReply
import pigeon.RecordResult
import tasks.CompletedTask
import webview.ApiRegistrar
import webview.ChannelError
import webview.HostApiHandler
import webview.IdentifiedApi

/**
 * Tests the channel-side MultiHandler modes: replies from the host turned into Results, host calls
 * answered with a value or an error envelope, and completed tasks whose outcome is sent with the
 * waiting values.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    private fun reply(mode: Int, message: Any?): Result<*> {
        var got: Result<*>? = null
        // The handler passes a Result to the callback; the helper fails on !! if none arrives.
        MultiHandler({ result: Any? -> got = result as Result<*> }, mode).onReply(message)
        return got!!
    }

    private fun call(api: IdentifiedApi): List<*> {
        var got: Any? = null
        // Sends the message [42] through mode 0 and returns whatever list is replied.
        MultiHandler(HostApiHandler(ApiRegistrar(api)), 0).handleCall(listOf(42L), { got = it })
        return got as List<*>
    }

    private fun task(outcome: Any?, failure: Throwable? = null) = object : CompletedTask {
        override fun succeeded() = failure == null
        override fun outcome() = outcome
        // failure() throws when the task succeeded, so only failing tasks may call it.
        override fun failure() = failure!!
    }

    @Test
    fun pigeonReplySucceedsOnShortList() {
        // Mode 20 treats an empty list and a one-element list as success.
        assertTrue(reply(20, listOf<Any?>()).isSuccess)
        assertTrue(reply(20, listOf<Any?>(null)).isSuccess)
    }

    @Test
    fun pigeonReplyFailures() {
        // Mode 21 turns a three-element list into a ChannelError with those fields.
        val error = reply(21, listOf("code", "message", "details")).exceptionOrNull() as ChannelError
        assertEquals(listOf("code", "message", "details"), listOf(error.errorCode, error.errorMessage, error.errorDetails))
        // Mode 24 turns a null message into a channel-error naming the channel.
        val failure = reply(24, null).exceptionOrNull() as ChannelError
        assertEquals("channel-error", failure.errorCode)
        assertEquals(
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CookieManager.pigeon_newInstance'.",
            failure.errorMessage
        )
        assertEquals("", failure.errorDetails)
    }

    @Test
    fun hostCallProcessesIdentifierAndRepliesNull() {
        val seen = ArrayList<Long>()
        // The API gets the identifier 42, and the reply is [null].
        assertEquals(listOf(null), call { id, _ -> seen.add(id) })
        assertEquals(listOf(42L), seen)
    }

    @Test
    fun hostCallErrorEnvelopes() {
        assertEquals(listOf("c", "m", "d"), call { _, _ -> throw ChannelError("c", "m", "d") })
        val other = call { _, _ -> throw IllegalArgumentException("bad", RuntimeException("root")) }
        // A non-channel error gives its simple name, its toString() and a string starting with its
        // cause and stack trace.
        assertEquals(listOf("IllegalArgumentException", "java.lang.IllegalArgumentException: bad"), other.take(2))
        assertTrue((other[2] as String).startsWith("Cause: java.lang.RuntimeException: root, Stacktrace: java.lang.IllegalArgumentException: bad"))
    }

    @Test
    fun completedTaskSendsValuesWithResultInFront() {
        val sent = ArrayList<Any?>()
        // Mode 4 puts null in front of the waiting values and ignores the outcome, so ["a","b"]
        // becomes [null,"a","b"].
        MultiHandler(PendingReply(1, mutableListOf("a", "b"), { sent.add(it) }), 4).handleReply(task("ignored"))
        val record = RecordResult()
        val items = listOf(1)
        val default = DefaultResult()
        // Mode 5 puts the outcome in front whatever kind says: a record, a list or a default.
        MultiHandler(PendingReply(3, mutableListOf("a"), { sent.add(it) }), 5).handleReply(task(record))
        MultiHandler(PendingReply(4, mutableListOf(), { sent.add(it) }), 5).handleReply(task(items))
        MultiHandler(PendingReply(0, mutableListOf(), { sent.add(it) }), 5).handleReply(task(default))
        assertEquals(listOf(listOf(null, "a", "b"), listOf(record, "a"), listOf(items), listOf(default)), sent)
    }

    @Test
    fun failedTaskSendsErrorAndOtherModeCloses() {
        val sent = ArrayList<Any?>()
        // A failed task sends the error envelope instead of the values.
        MultiHandler(PendingReply(0, mutableListOf("a"), { sent.add(it) }), 4).handleReply(task(null, ChannelError("c", "m", null)))
        MultiHandler(PendingReply(3, mutableListOf(), { sent.add(it) }), 5).handleReply(task(null, IllegalStateException("x")))
        assertEquals(listOf("c", "m", null), sent[0])
        assertEquals("IllegalStateException", (sent[1] as List<*>)[0])
        var closed = false
        // Mode 16 closes the resource when the task ends, whatever its outcome.
        MultiHandler(resources.CloseableResource { closed = true }, 16).handleReply(task(null))
        assertTrue(closed)
    }
}
