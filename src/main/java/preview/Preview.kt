/*
 * A preview host marker and two handlers that each take one value.
 */
package preview

interface PreviewHost

fun interface ResultHandler {
    fun invoke(value: Any?)
}

fun interface ValueHandler {
    fun invoke(value: Any?)
}
