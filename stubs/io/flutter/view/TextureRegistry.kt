// Stand-in for the Flutter engine's texture registry, which the host app hands in: only the members called here.
package io.flutter.view

import android.view.Surface

interface TextureRegistry {
    interface SurfaceProducer {
        fun setCallback(callback: Callback?)
        fun setSize(width: Int, height: Int)
        fun getSurface(): Surface

        interface Callback
    }
}
