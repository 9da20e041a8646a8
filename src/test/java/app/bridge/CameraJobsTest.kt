/*
 * Tests camera shutdown, image handling and preview surfaces through MultiHandler modes. A direct
 * executor makes completions visible at once. Shutdown is expected to shut the device manager,
 * empty the camera map and finish only after every camera's release completes.
 */
package app.bridge

import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Surface
import camera.CameraHandle
import camera.CameraRegistry
import camera.ImageReaderSource
import futures.ResultCompleter
import io.flutter.view.TextureRegistry.SurfaceProducer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import preview.PreviewHost
import producer.ProducerCallback
import util.ExecutorSource

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {
    private var shutDown = 0
    private val repo = CameraRegistry()
    private val system = CameraSystem({ shutDown++ }, repo, ExecutorSource.direct())

    private fun shutdown(): ResultCompleter {
        val completer = ResultCompleter()
        // Mode 0 takes the completer and is expected to return the name "CameraX
        // shutdownInternal".
        assertEquals("CameraX shutdownInternal", MultiHandler(system, 0).shutdown(completer))
        return completer
    }

    private fun ResultCompleter.isDone(): Boolean {
        var done = false
        // With a direct executor the listener runs before addListener returns if the completer is
        // already complete; otherwise it is stored and done stays false.
        addListener({ done = true }, ExecutorSource.direct())
        return done
    }

    @Test
    fun shutdownResolvesOnceCamerasReleased() {
        val release = ResultCompleter()
        // Camera 0's release stays pending until the test completes it, and camera 1's release is
        // already complete.
        repo.cameras["0"] = CameraHandle { release }
        repo.cameras["1"] = CameraHandle { ResultCompleter().apply { complete() } }
        val completer = shutdown()
        assertEquals(1, shutDown)
        assertTrue(repo.cameras.isEmpty())
        // Still pending because camera 0 is releasing.
        assertFalse(completer.isDone())
        release.complete()
        assertTrue(completer.isDone())
        assertTrue(repo.releasingCameras.isEmpty())
        assertEquals(null, repo.deinitFuture)
    }

    @Test
    fun shutdownWithNoCamerasOrWhileReleasing() {
        // With no cameras, the shutdown is done at once.
        assertTrue(shutdown().isDone())
        val release = ResultCompleter()
        repo.cameras["0"] = CameraHandle { release }
        val first = shutdown()
        // A shutdown during a pending release is expected to wait on the same release as the first
        // shutdown.
        val second = shutdown()
        assertFalse(second.isDone())
        release.complete()
        assertTrue(first.isDone() && second.isDone())
    }

    @Test
    fun imageAvailableIsCountedAndQueued() {
        val reader = QueuedImageReader()
        val image = AutoCloseable {}
        // Mode 2 is expected to count the announcement and take the image, leaving the count at
        // zero with one image queued.
        MultiHandler(reader, 2).discardImage { image }
        assertEquals(0, reader.pendingImages)
        assertEquals(listOf(image), reader.images.toList())
    }

    @Test
    fun imageAcquiredByMistakeIsClosed() {
        val closed = ArrayList<Int>()
        // Mode 3 closes any image it acquires.
        MultiHandler(null, 3).discardImage { AutoCloseable { closed.add(1) } }
        assertEquals(listOf(1), closed)
    }

    @Test
    fun discardWithNoImageOrThrowingReader() {
        MultiHandler(null, 3).discardImage { null }
        // Neither a null image nor a reader that throws IllegalStateException may escape
        // discardImage.
        MultiHandler(null, 3).discardImage(ImageReaderSource { throw IllegalStateException("no buffer") })
    }

    @Test
    fun previewSurfaceSuppliedAndReleasedOnResult() {
        val surface = Surface(SurfaceTexture(0))
        val calls = ArrayList<Any>()
        val producer = object : SurfaceProducer {
            override fun setCallback(callback: SurfaceProducer.Callback?) { calls.add(callback!!) }
            override fun setSize(width: Int, height: Int) { calls.add(Size(width, height)) }
            override fun getSurface(): Surface = surface.also { calls.add("surface") }
        }
        val request = PreviewSurfaceRequest(Size(640, 480))
        MultiHandler(object : PreviewHost {}, producer).provideSurface(request)
        val callback = calls[0] as ProducerCallback
        assertSame(request, callback.request)
        // Expected order: the callback is set, the size is taken from the request, then the
        // surface is fetched.
        assertEquals(listOf(callback, Size(640, 480), "surface"), calls)
        assertSame(surface, request.surface)
        assertTrue(surface.isValid)
        // Accepting a result releases the surface, which makes it invalid.
        request.consumer!!.accept("result")
        assertFalse(surface.isValid)
    }
}
