/*
 * Releases the request's surface when a result is accepted; the preview test checks that the
 * surface then becomes invalid.
 */
package surfaces

import android.view.Surface
import java.util.function.Consumer

/** Takes a surface request's result; mode 1 releases the surface. */
class ResultConsumer(@JvmField val surface: Surface, @JvmField val mode: Int) : Consumer<Any?> {
    override fun accept(result: Any?) {
        surface.release()
    }
}
