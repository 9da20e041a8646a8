/*
 * The callback type shared by completers, immediate results and camera releases.
 */
package listenable

import java.util.concurrent.Executor

/** A result that may still be pending: a listener runs on its executor once it is complete. */
fun interface PendingResult {
    fun addListener(listener: Runnable, executor: Executor)
}
