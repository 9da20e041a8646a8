package app.bridge

import container.DependencyContainer
import container.ProvidedComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import preview.ResultHandler
import preview.ValueHandler

/**
 * Tests the one-call modes of MultiHandler: success callbacks, failure messages, component
 * provision and packet forwarding.
 */
@RunWith(RobolectricTestRunner::class)
class SimpleJobsTest {
    @Test
    fun successCallbackGoesToHandlerPickedByMode() {
        val got = ArrayList<String>()
        // Mode 14 sends the value to a ResultHandler, and mode 3 sends it to a ValueHandler.
        MultiHandler(ResultHandler { got.add("result $it") }, 14).invokeCallback(1)
        MultiHandler(ValueHandler { got.add("value $it") }, 3).invokeCallback(2)
        assertEquals(listOf("result 1", "value 2"), got)
    }

    @Test
    fun failureCallbackGetsMessageOrToString() {
        val got = ArrayList<String>()
        val handler = MultiHandler({ message: String -> got.add(message) }, 6)
        handler.onError(Exception("boom"))
        // An exception without a message is expected to give its toString(), which is the class
        // name.
        handler.onError(IllegalStateException())
        assertEquals(listOf("boom", "java.lang.IllegalStateException"), got)
    }

    @Test
    fun provideReturnsDelegate() {
        val component = object : ProvidedComponent {}
        // Mode 7 returns its delegate itself and does not use the container.
        assertSame(component, MultiHandler(component, 7).provide(object : DependencyContainer {}))
    }

    @Test
    fun forwardReachesSink() {
        val got = ArrayList<Packet>()
        val packet = Packet()
        // Mode 8 hands the packet to the sink unchanged.
        MultiHandler(PacketSink { got.add(it) }, 8).forward(packet)
        assertEquals(listOf(packet), got)
    }
}
