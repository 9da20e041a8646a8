/*
 * Lets a result be completed and runs its listeners when that happens. A listener added before
 * completion waits in the list, and one added afterwards runs at once on its executor.
 */
package futures

import listenable.PendingResult
import java.util.concurrent.Executor

fun interface CompleterResolver {
    fun shutdown(completer: ResultCompleter): Any
}

/** A pending result and the means to complete it. */
class ResultCompleter : PendingResult {
    private val listeners = ArrayList<Pair<Runnable, Executor>>()
    private var completed = false

    override fun addListener(listener: Runnable, executor: Executor) {
        synchronized(this) {
            if (!completed) {
                listeners.add(listener to executor)
                return
            }
        }
        executor.execute(listener)
    }

    fun complete() {
        val ready = synchronized(this) {
            completed = true
            listeners.toList().also { listeners.clear() }
        }
        // Listeners run after the lock is released; a later complete() finds the list empty and
        // runs nothing again.
        ready.forEach { (listener, executor) -> executor.execute(listener) }
    }
}
