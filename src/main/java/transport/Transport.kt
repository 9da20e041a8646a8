/*
 * Upload settings (read timeout and JSON encoder configuration) and the response code, redirect
 * URL and wait time that an upload returns.
 */
package transport

import json.JsonEncoderConfig
import java.net.URL

class RequestEncoder(@JvmField val config: JsonEncoderConfig)

class UploadBackend(@JvmField val readTimeout: Int, @JvmField val requestEncoder: RequestEncoder)

class UploadResponse(@JvmField val code: Int, @JvmField val redirectUrl: URL?, @JvmField val nextRequestWaitMillis: Long)
