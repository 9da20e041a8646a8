/*
 * Carries values between the bridge's handlers and the camera, channel and upload layers. A
 * preview request starts empty and is filled by supplySurface, which stores the surface, the
 * executor and the consumer that later takes the request's result. QueuedImageReader moves images
 * from a reader into its deque under its own lock, taking no more than the count announced.
 * MultiTask runs on an executor and either finishes a camera's release in the registry or
 * completes a completer.
 */
package app.bridge

import android.util.Size
import android.view.Surface
import camera.CameraRegistry
import camera.DeviceManager
import camera.ImageReaderSource
import futures.ResultCompleter
import model.BatchedRequest
import surfaces.ResultConsumer
import webview.ChannelError
import java.net.URL
import java.util.concurrent.Executor

/** Receives packets that are forwarded to it. */
fun interface PacketSink {
    fun forward(packet: Packet)
}

class Packet

/** Supplies a surface for a preview request. */
interface SurfaceSource {
    fun provideSurface(request: PreviewSurfaceRequest)
}

/** A preview's request for a surface of the given size; the camera uses what is supplied. */
class PreviewSurfaceRequest(@JvmField val resolution: Size) {
    @JvmField var surface: Surface? = null
    @JvmField var executor: Executor? = null
    @JvmField var consumer: ResultConsumer? = null

    fun supplySurface(surface: Surface, executor: Executor, consumer: ResultConsumer) {
        this.surface = surface
        this.executor = executor
        this.consumer = consumer
    }
}

class CameraSystem(
    @JvmField val deviceManager: DeviceManager,
    @JvmField val repository: CameraRegistry,
    @JvmField val executor: Executor,
)

/** Queues the images that the reader has announced, for its consumer. */
class QueuedImageReader {
    @JvmField val lock = Any()
    @JvmField var pendingImages: Int = 0
    @JvmField val images = ArrayDeque<AutoCloseable>()

    /**
     * Stops at a zero count or when the reader gives null; with pendingImages 2 and a reader that
     * gives one image then null, one image is queued and the count is left at 1.
     */
    fun onImageAvailable(reader: ImageReaderSource) {
        synchronized(lock) {
            while (pendingImages > 0) {
                val image = reader.acquireLatestImage() ?: break
                pendingImages--
                images.add(image)
            }
        }
    }
}

/** The URL, the batched request and the API key (or null) of one upload. */
class Holder(@JvmField val url: URL, @JvmField val request: BatchedRequest, @JvmField val apiKey: String?)

object BridgeUtils {
    @JvmStatic
    fun channelFailure(channelName: String, name: String, code: String, message: String, details: String): Result<Unit> =
        Result.failure(ChannelError(code, message, details))
}

/** Runnable counterpart of MultiHandler: mode picks the work, owner and item are its targets. */
class MultiTask(@JvmField val mode: Int, @JvmField val owner: Any?, @JvmField val item: Any?) : Runnable {
    override fun run() {
        when (mode) {
            15 -> {
                val repo = owner as CameraRegistry
                // Holds the registry's lock, so the removal, the emptiness check and the clearing
                // of the deinit fields happen as one step for every other holder of that lock; the
                // completer's listeners also run while the lock is held.
                synchronized(repo.lock) {
                    repo.releasingCameras.remove(item)
                    if (repo.releasingCameras.isEmpty()) {
                        repo.deinitCompleter?.complete()
                        // Both fields are cleared only after the last release, which the first
                        // camera test checks through deinitFuture.
                        repo.deinitFuture = null
                        repo.deinitCompleter = null
                    }
                }
            }

            else -> (item as ResultCompleter).complete()
        }
    }
}
