/*
 * An already complete result: each listener runs at once on its executor.
 */
package immediate

import listenable.PendingResult

object ImmediateResult {
    @JvmField val empty = PendingResult { listener, executor -> executor.execute(listener) }
}
