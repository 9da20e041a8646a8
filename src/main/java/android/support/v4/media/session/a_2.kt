/*
 * Passes an info message and its tag straight to Android's log.
 */
package android.support.v4.media.session

import android.util.Log

object a_2 {
    @JvmStatic
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }
}
