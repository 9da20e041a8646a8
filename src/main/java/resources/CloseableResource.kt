/*
 * A single close action with no result and no checked exception.
 */
package resources

fun interface CloseableResource {
    fun close()
}
