/*
 * Tests object creation: mode 9 calls a stored constructor, mode 10 allocates without one, and
 * failures come back as RuntimeExceptions with a cause.
 */
package app.bridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

class Made(val text: String) {
    /**
     * The no-arg constructor sets text, so its value shows whether the constructor ran.
     */
    constructor() : this("made")
}

class Thrower {
    init { throw IllegalStateException("nope") }
}

@RunWith(RobolectricTestRunner::class)
class ConstructionTest {
    /**
     * Returns the RuntimeException that the block throws, and fails if there is none.
     */
    private fun failure(block: () -> Unit): RuntimeException =
        try { block(); throw AssertionError("no failure") } catch (e: RuntimeException) { e }

    @Test
    fun constructorModeCallsNoArgConstructor() {
        assertEquals("made", (MultiHandler(Made::class.java.getConstructor(), 9).createInstance() as Made).text)
    }

    @Test
    fun otherModeAllocatesWithoutConstructor() {
        // Allocation skips every constructor, so text keeps its default null.
        assertEquals(null, (MultiHandler(Made::class.java, 10).createInstance() as Made).text)
    }

    @Test
    fun failuresAreWrapped() {
        val thrown = failure { MultiHandler(Thrower::class.java.getConstructor(), 9).createInstance() }
        // The message names the constructor in ReflectionDescriber's form, and the cause is the
        // constructor's own exception.
        assertEquals("Failed to invoke constructor 'app.bridge.Thrower#Thrower()' with no args", thrown.message)
        assertEquals("nope", thrown.cause!!.message)
        val abstract = failure { MultiHandler(Runnable::class.java, 10).createInstance() }
        assertTrue(abstract.message!!.startsWith("Unable to create instance of interface java.lang.Runnable."))
        assertSame(InstantiationException::class.java, abstract.cause!!.javaClass)
    }
}
