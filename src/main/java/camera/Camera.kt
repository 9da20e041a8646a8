/*
 * Declares the camera layer's callbacks and a registry of cameras by id, which also tracks cameras
 * still releasing and the completer that ends the wait for them, under one lock.
 */
package camera

import futures.ResultCompleter
import listenable.PendingResult

fun interface ImageAvailableListener {
    fun discardImage(reader: ImageReaderSource)
}

/** An image reader of the camera layer; it throws IllegalStateException when it can't give an image. */
fun interface ImageReaderSource {
    fun acquireLatestImage(): AutoCloseable?
}

fun interface CameraHandle {
    fun release(): PendingResult
}

fun interface DeviceManager {
    fun shutdown()
}

/** The cameras by id, and those still releasing after a shutdown. */
class CameraRegistry {
    @JvmField val lock = Any()
    @JvmField val cameras = LinkedHashMap<String, CameraHandle>()
    /**
     * MultiTask mode 15 removes entries here and completes deinitCompleter once the set is empty.
     */
    @JvmField val releasingCameras = HashSet<CameraHandle>()
    @JvmField var deinitFuture: PendingResult? = null
    @JvmField var deinitCompleter: ResultCompleter? = null
}
