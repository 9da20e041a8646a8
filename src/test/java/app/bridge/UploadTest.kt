/*
 * Tests mode 12 uploads against a local HTTP server: the request is POSTed as gzip JSON with its
 * headers and key, and the response code, redirect and wait time are read back. Failures map to
 * status codes: a refused connection gives 500 and an unencodable request gives 400.
 */
package app.bridge

import com.sun.net.httpserver.HttpServer
import json.JsonEncoder
import json.JsonEncoderConfig
import model.BatchedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import transport.RequestEncoder
import transport.UploadBackend
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /**
     * Port 0 lets the system pick a free port, which is read back for the URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val url = URL("http://127.0.0.1:${server.address.port}/log")
    /**
     * The null "tag" checks that ignoreNulls drops null fields inside maps.
     */
    private val request = BatchedRequest(listOf(mapOf("id" to 1, "tag" to null), "two"))
    private val encoders = mapOf<Class<*>, JsonEncoder>(BatchedRequest::class.java to JsonEncoder { value, context ->
        context.add("requests", (value as BatchedRequest).requests).add("none", null)
    })
    private val backend = UploadBackend(5000, RequestEncoder(JsonEncoderConfig(encoders, mapOf(), null, true)))

    @After
    fun stop() = server.stop(0)

    private fun reply(code: Int, body: ByteArray, vararg headers: Pair<String, String>) = server.createContext("/") {
        headers.forEach { (name, value) -> it.responseHeaders.add(name, value) }
        // In HttpServer, a length of -1 means no response body.
        it.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        it.responseBody.use { out -> out.write(body) }
    }

    @Test
    fun postsGzipJsonAndReadsWaitTime() {
        var seen = listOf<String?>()
        server.createContext("/") {
            val body = GZIPInputStream(it.requestBody).readBytes().decodeToString()
            // Captures the decompressed body and three request headers for the later check.
            seen = listOf(body) + listOf("Content-Encoding", "Content-Type", "X-Goog-Api-Key").map { h -> it.requestHeaders.getFirst(h) }
            // The wait time comes back as a string inside a gzip-compressed body, which exercises
            // both decoding steps.
            val out = ByteArrayOutputStream().also { bytes -> GZIPOutputStream(bytes).use { gz -> gz.write("""{"other":[1],"nextRequestWaitMillis":"1500"}""".toByteArray()) } }
            it.responseHeaders.add("Content-Encoding", "gzip")
            it.sendResponseHeaders(200, out.size().toLong())
            it.responseBody.use { stream -> stream.write(out.toByteArray()) }
        }
        val response = MultiHandler(backend, 12).sendRequest(Holder(url, request, "key"))
        assertEquals(listOf<Any>(200, 1500L), listOf(response.code, response.nextRequestWaitMillis))
        assertEquals(listOf("""{"requests":[{"id":1},"two"]}""", "gzip", "application/json", "key"), seen)
    }

    @Test
    fun redirectGivesLocation() {
        // A 302 with only a Location header; the response is expected to carry that URL and a zero
        // wait.
        reply(302, ByteArray(0), "Location" to "http://127.0.0.1:1/other")
        val response = MultiHandler(backend, 12).sendRequest(Holder(url, request, null))
        assertEquals(listOf(302, URL("http://127.0.0.1:1/other"), 0L), listOf(response.code, response.redirectUrl, response.nextRequestWaitMillis))
    }

    @Test
    fun refusedConnectionGives500() {
        // Binding and then closing a socket leaves a port with nothing listening, so the
        // connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        assertEquals(500, MultiHandler(backend, 12).sendRequest(Holder(URL("http://127.0.0.1:$port/"), request, null)).code)
    }

    @Test
    fun unencodableRequestGives400() {
        reply(200, "{}".toByteArray())
        // With no encoder for BatchedRequest and no fallback, encoding fails.
        val plain = UploadBackend(5000, RequestEncoder(JsonEncoderConfig(mapOf(), mapOf(), null, true)))
        assertEquals(400, MultiHandler(plain, 12).sendRequest(Holder(url, request, null)).code)
    }
}
