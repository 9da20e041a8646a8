/*
 * Routes calls from many small callback interfaces to one delegate object, with the integer mode
 * choosing which behaviour a method runs and which type the delegate is cast to. The caller must
 * pair each instance's delegate with the matching mode, because a mismatch only shows up as a
 * ClassCastException when the method runs. The roles cover Pigeon channel replies and host-API
 * calls, camera repository shutdown, discarding acquired images, task-completion replies,
 * reflective object construction, giving a surface to a texture producer, and a gzip JSON upload
 * over HttpURLConnection. Shutdown chains two instances: mode 0 creates a mode 11 instance whose
 * shutdown stores the completer in the repository.
 */
package app.bridge

import android.support.v4.media.session.a_2
import android.util.Log
import android.view.Surface
import camera.CameraRegistry
import camera.ImageAvailableListener
import camera.ImageReaderSource
import channels.MessageHandler
import channels.ReplyHandler
import components.ComponentProvider
import construction.Allocator
import construction.InstanceConstructor
import container.DependencyContainer
import container.ProvidedComponent
import encoders.EncodingFailure
import futures.CompleterResolver
import futures.ResultCompleter
import immediate.ImmediateResult
import io.flutter.view.TextureRegistry.SurfaceProducer
import json.JsonEncoderContext
import listenable.PendingResult
import messaging.MessageReply
import model.UploadResult
import pigeon.DefaultResult
import pigeon.PendingReply
import pigeon.RecordResult
import preview.PreviewHost
import preview.ResultHandler
import preview.ValueHandler
import producer.ProducerCallback
import reflect.ReflectionDescriber
import resources.CloseableResource
import surfaces.ResultConsumer
import tasks.CompletedTask
import tasks.CompletionListener
import tasks.FailureListener
import tasks.SuccessListener
import transport.UploadBackend
import transport.UploadResponse
import util.CctLogger
import util.ExecutorSource
import util.FutureFactory
import util.MainThread
import webview.ApiCallback
import webview.ChannelError
import webview.HostApiHandler
import webview.IdentifiedApi
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * 多个小接口的适配器：由 mode 决定各个方法的具体行为，delegate 为对应的目标对象。
 */
class MultiHandler(
    @JvmField val delegate: Any?,
    @JvmField val mode: Int,
) : CompleterResolver, PacketSink, ImageAvailableListener, SuccessListener, ComponentProvider, InstanceConstructor,
    SurfaceSource, CompletionListener, FailureListener, ReplyHandler, MessageHandler {

    /**
     * The PreviewHost argument is ignored; the producer becomes the delegate and the mode is fixed
     * to SURFACE_PROVIDER_MODE, so only provideSurface is meant to be used on such an instance.
     */
    constructor(unused: PreviewHost, surfaceProducer: SurfaceProducer) : this(surfaceProducer, SURFACE_PROVIDER_MODE)

    /**
     * Only mode 14 treats the delegate as a ResultHandler; every other mode, including 13 and 0,
     * casts it to ValueHandler and forwards the value unchanged.
     */
    override fun invokeCallback(value: Any?) {
        when (mode) {
            14 ->
                (delegate as ResultHandler).invoke(value)
            else ->
                (delegate as ValueHandler).invoke(value)
        }
    }

    // Pigeon 回复：把 Flutter 端返回的列表转换为 Result 交给回调
    override fun onReply(message: Any?) {
        // The cast to a function type is unchecked, so a delegate with the wrong parameter type
        // fails only later, when it handles the Result it receives.
        @Suppress("UNCHECKED_CAST")
        val callback = delegate as (Any?) -> Unit
        // The channel name is used only in the connection-failure message below; any mode not
        // listed, including 26, falls through to the last name.
        val channelName = when (mode) {
            19 -> "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference"
            20 -> "dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance"
            21 -> "dev.flutter.pigeon.webview_flutter_android.Certificate.pigeon_newInstance"
            22 -> "dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.pigeon_newInstance"
            23 -> "dev.flutter.pigeon.webview_flutter_android.ConsoleMessage.pigeon_newInstance"
            24 -> "dev.flutter.pigeon.webview_flutter_android.CookieManager.pigeon_newInstance"
            25 -> "dev.flutter.pigeon.webview_flutter_android.CustomViewCallback.pigeon_newInstance"
            27 -> "dev.flutter.pigeon.webview_flutter_android.FileChooserParams.pigeon_newInstance"
            28 -> "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.pigeon_newInstance"
            else -> "dev.flutter.pigeon.webview_flutter_android.GeolocationPermissionsCallback.pigeon_newInstance"
        }
        // A list of length one, such as listOf(null), means success; a longer list such as
        // ["code", "msg", "details"] becomes a failed Result with a ChannelError built from its
        // first three items; anything that is not a list means the channel could not be reached.
        if (message is List<*>) {
            if (message.size > 1) {
                val code = message[0] as String
                val errorMessage = message[1] as String
                val details = message[2] as String?
                callback.invoke(Result.failure<Unit>(ChannelError(code, errorMessage, details)))
            } else {
                callback.invoke(Result.success(Unit))
            }
        } else {
            callback.invoke(
                BridgeUtils.channelFailure(
                    channelName,
                    "channelName",
                    "channel-error",
                    "Unable to establish connection on channel: '$channelName'.",
                    "",
                )
            )
        }
    }

    /**
     * Takes the instance identifier from the first argument and runs the API's process call on it,
     * then always sends exactly one reply list to the caller.
     */
    override fun handleCall(message: Any?, reply: MessageReply) {
        val api = delegate as HostApiHandler
        @Suppress("UNCHECKED_CAST")
        val args = message as List<Any?>
        val identifier = args[0] as Long

        // On success the reply is [null]; on failure it is a three-item list of code, message and
        // details, which is the same shape onReply reads back.
        val result: List<Any?> = try {
            (api.registrar.handlerApi as IdentifiedApi).process(identifier, ApiCallback(api))
            listOf<Any?>(null)
        } catch (err: Throwable) {
            if (err is ChannelError) {
                // A ChannelError keeps its own code, message and details, while any other
                // Throwable is reported by its simple class name, its text and its cause together
                // with the stack trace.
                listOf<Any?>(err.errorCode, err.errorMessage, err.errorDetails)
            } else {
                listOf<Any?>(err.javaClass.simpleName, err.toString(), "Cause: ${err.cause}, Stacktrace: ${Log.getStackTraceString(err)}")
            }
        }

        reply.send(result)
    }

    /**
     * Returns a text label for the operation; the real result is delivered later through the
     * completer.
     */
    override fun shutdown(completer: ResultCompleter): Any {
        return when (mode) {
            CAMERA_SHUTDOWN_MODE -> {
                val cameraSystem = delegate as CameraSystem
                // The device manager is shut down before the repository lock is taken, so this
                // step does not depend on the state of the cameras.
                cameraSystem.deviceManager.shutdown()

                val repo = cameraSystem.repository
                val future: PendingResult = synchronized(repo.lock) {
                    // With no cameras left, a deinit that is already pending is reused, and
                    // otherwise an already completed empty result is used, so a second shutdown
                    // does not start new work.
                    if (repo.cameras.isEmpty()) {
                        repo.deinitFuture ?: ImmediateResult.empty
                    } else {
                        // mode 11：在 deinit 时记录 completer
                        val shutdownFuture =
                            repo.deinitFuture ?: FutureFactory.create(MultiHandler(repo, 11))
                                .also { repo.deinitFuture = it }

                        // Cameras are added to releasingCameras and the map is cleared inside the
                        // same lock, so no other code that holds repo.lock sees a camera that is
                        // in both sets or a half-cleared map.
                        repo.releasingCameras.addAll(repo.cameras.values)
                        repo.cameras.values.forEach { camera ->
                            camera.release().addListener(MultiTask(15, repo, camera), ExecutorSource.direct())
                        }
                        repo.cameras.clear()
                        shutdownFuture
                    }
                }

                // The completer passed in is resolved by this listener on the camera system's
                // executor once the chosen future finishes.
                future.addListener(MultiTask(1, cameraSystem, completer), cameraSystem.executor)
                "CameraX shutdownInternal"
            }

            else -> {
                val repo = delegate as CameraRegistry
                synchronized(repo.lock) {
                    // The completer is written under the repository lock so that it is visible to
                    // code that later reads it under the same lock.
                    repo.deinitCompleter = completer
                }
                "CameraRepository-deinit"
            }
        }
    }

    override fun provide(container: DependencyContainer): Any {
        // The container argument is not used; the same delegate object is returned on every call.
        return delegate as ProvidedComponent
    }

    override fun forward(packet: Packet) {
        (delegate as PacketSink).forward(packet)
    }

    /**
     * In mode 2 an image that becomes available is counted and handed to the queued reader; in
     * every other mode it is acquired and closed at once.
     */
    override fun discardImage(reader: ImageReaderSource) {
        when (mode) {
            2 -> {
                val imageReader = delegate as QueuedImageReader
                synchronized(imageReader.lock) {
                    // The pending count is raised under the reader's lock, but onImageAvailable is
                    // called after the lock has been released.
                    imageReader.pendingImages++
                }
                imageReader.onImageAvailable(reader)
            }

            else -> {
                try {
                    val image = reader.acquireLatestImage()
                    if (image != null) {
                        // The main-thread check runs before logging and closing, so a call from
                        // another thread fails here and the image is not closed.
                        MainThread.check()
                        a_2.i(
                            "CaptureNode",
                            "Discarding ImageProxy which was inadvertently acquired: $image"
                        )
                        image.close()
                    }
                } catch (e: IllegalStateException) {
                    // 没有可获取的图像时忽略
                }
            }
        }
    }

    /**
     * Modes 4 and 5 complete a pending Pigeon reply from the task outcome; any other mode only
     * closes the delegate resource, whatever the task's result.
     */
    override fun handleReply(task: CompletedTask) {
        when (mode) {
            4 -> {
                val pendingReply = delegate as PendingReply
                if (task.succeeded()) {
                    when (pendingReply.kind) {
                        0 -> {
                            val list = pendingReply.values
                            // Putting null at index 0 makes the success reply start with a null
                            // slot; for example values [a, b] are sent as [null, a, b].
                            list.add(0, null)
                            pendingReply.reply.send(list)
                        }
                        1 -> {
                            val list = pendingReply.values
                            list.add(0, null)
                            pendingReply.reply.send(list)
                        }
                        else -> {
                            val list = pendingReply.values
                            list.add(0, null)
                            pendingReply.reply.send(list)
                        }
                    }
                } else {
                    pendingReply.fail(task.failure())
                }
            }

            5 -> {
                val pendingReply = delegate as PendingReply
                if (task.succeeded()) {
                    // The outcome is read only after the success check, and each kind casts it to
                    // its own type before it is put in front of the reply values.
                    val outcome = task.outcome()
                    when (pendingReply.kind) {
                        3 -> {
                            val list = pendingReply.values
                            // Kind 3 expects a RecordResult, kind 4 a List and any other kind a
                            // DefaultResult; an outcome of another type throws ClassCastException
                            // before the reply is sent.
                            list.add(0, outcome as RecordResult)
                            pendingReply.reply.send(list)
                        }
                        4 -> {
                            val list = pendingReply.values
                            list.add(0, outcome as List<*>)
                            pendingReply.reply.send(list)
                        }
                        else -> {
                            val list = pendingReply.values
                            list.add(0, outcome as DefaultResult)
                            pendingReply.reply.send(list)
                        }
                    }
                } else {
                    pendingReply.fail(task.failure())
                }
            }

            else -> {
                val resource = delegate as CloseableResource
                resource.close()
            }
        }
    }

    override fun onError(e: Exception) {
        @Suppress("UNCHECKED_CAST")
        val callback = delegate as (String) -> Any?
        callback.invoke(e.localizedMessage ?: e.toString())
    }

    override fun createInstance(): Any? {
        // Mode 9 calls a no-argument constructor through reflection; any other mode allocates the
        // Class without running a constructor.
        return when (mode) {
            CONSTRUCTOR_MODE -> {
                val constructor = delegate as Constructor<*>
                try {
                    constructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException("Failed to invoke constructor '${ReflectionDescriber.describe(constructor)}' with no args", e)
                } catch (e: InvocationTargetException) {
                    // For InvocationTargetException the wrapped cause is used, so the exception
                    // the constructor itself threw is the one reported.
                    throw RuntimeException("Failed to invoke constructor '${ReflectionDescriber.describe(constructor)}' with no args", e.cause)
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.12.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        e
                    )
                }
            }

            else -> {
                val type = delegate as Class<*>
                try {
                    Allocator.shared.allocate(type)
                } catch (e: Exception) {
                    throw RuntimeException(
                        "Unable to create instance of $type. Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        e
                    )
                }
            }
        }
    }

    override fun provideSurface(request: PreviewSurfaceRequest) {
        val producer = delegate as SurfaceProducer
        // The callback and the size are set before the surface is fetched, so the surface matches
        // the requested resolution.
        producer.setCallback(ProducerCallback(request, 13))
        producer.setSize(request.resolution.width, request.resolution.height)

        val surface: Surface = producer.getSurface()
        // Each call creates its own single-thread executor for the surface result; the
        // ResultConsumer keeps the surface it is given.
        request.supplySurface(surface, Executors.newSingleThreadExecutor(), ResultConsumer(surface, 1))
    }

    // 以 gzip 压缩的 JSON 向上报后端发送请求
    @Throws(IOException::class)
    fun sendRequest(holder: Holder): UploadResponse {
        val backend = delegate as UploadBackend

        val url = holder.url
        val logTag = CctLogger.tagFor("CctTransportBackend")
        if (Log.isLoggable(logTag, Log.INFO)) {
            Log.i(logTag, String.format("Making request to: %s", url))
        }

        val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30000 ms (30 s), while the read timeout comes from the
        // backend.
        connection.setConnectTimeout(30000)
        connection.setReadTimeout(backend.readTimeout)
        connection.setDoOutput(true)
        // Redirects are not followed by the connection; a 301, 302 or 307 response is returned to
        // the caller with the new URL instead.
        connection.setInstanceFollowRedirects(false)
        connection.setRequestMethod("POST")
        connection.setRequestProperty("User-Agent", "datatransport/3.3.0 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")

        // The API key header is sent only when holder.apiKey is non-null.
        val apiKey = holder.apiKey
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }

        try {
            // The body is JSON encoded straight into a gzip stream; the writer is flushed before
            // the gzip and output streams are closed, so the compressed body is complete.
            connection.getOutputStream().use { outputStream ->
                GZIPOutputStream(outputStream).use { gzipOutputStream ->
                    val writer = BufferedWriter(OutputStreamWriter(gzipOutputStream))
                    val config = backend.requestEncoder.config
                    val context = JsonEncoderContext(
                        writer,
                        config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNulls
                    )
                    context.add(holder.request)
                    context.finish()
                    context.jsonWriter.flush()
                }
            }
        } catch (e: ConnectException) {
            CctLogger.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return UploadResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            CctLogger.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return UploadResponse(500, null, 0L)
        } catch (e: EncodingFailure) {
            CctLogger.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return UploadResponse(400, null, 0L)
        } catch (e: IOException) {
            CctLogger.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return UploadResponse(400, null, 0L)
        }

        // Reading the response code is outside the try block, so an IOException here reaches the
        // caller instead of being turned into a status.
        val responseCode = connection.getResponseCode()

        if (Log.isLoggable(logTag, Log.INFO)) {
            Log.i(logTag, String.format("Status Code: %d", responseCode))
        }

        CctLogger.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))

        CctLogger.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))

        return when (responseCode) {
            301, 302, 307 -> {
                // The Location header is parsed into a URL, so a redirect with no valid Location
                // throws instead of returning a response.
                UploadResponse(responseCode, URL(connection.getHeaderField("Location")), 0L)
            }

            200 -> {
                connection.getInputStream().use { raw ->
                    val inputStream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                        GZIPInputStream(raw)
                    } else {
                        raw
                    }
                    inputStream.use { stream ->
                        val resp = UploadResult.parse(BufferedReader(InputStreamReader(stream)))
                        // Only a 200 response carries a wait time, taken from the parsed body;
                        // every other status returns 0.
                        UploadResponse(responseCode, null, resp.nextRequestWaitMillis)
                    }
                }
            }

            else -> UploadResponse(responseCode, null, 0L)
        }
    }

    companion object {
        /**
         * Mode for delegates that are texture surface producers, set by the secondary constructor.
         */
        private const val SURFACE_PROVIDER_MODE = 13

        /**
         * Mode in which shutdown treats the delegate as a CameraSystem and releases every camera.
         */
        private const val CAMERA_SHUTDOWN_MODE = 0

        /**
         * Mode in which createInstance treats the delegate as a reflective no-argument
         * Constructor.
         */
        private const val CONSTRUCTOR_MODE = 9
    }
}
