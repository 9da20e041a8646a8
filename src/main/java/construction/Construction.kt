/*
 * Creates objects either by calling a constructor or, through the shared Allocator, without
 * running any constructor at all.
 */
package construction

import sun.misc.Unsafe

fun interface InstanceConstructor {
    fun createInstance(): Any?
}

/** Makes instances without calling a constructor; their fields keep their defaults. */
class Allocator private constructor() {
    /**
     * Reads the JVM's Unsafe singleton through its private static field.
     */
    private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").let {
        it.isAccessible = true
        it.get(null) as Unsafe
    }

    fun allocate(type: Class<*>): Any = unsafe.allocateInstance(type)

    companion object {
        @JvmField val shared = Allocator()
    }
}
