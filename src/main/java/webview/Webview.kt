/*
 * Channel error and host API wiring: ChannelError carries code, message and details, and a handler
 * reaches the registered API through its registrar.
 */
package webview

class ChannelError(
    @JvmField val errorCode: String,
    @JvmField val errorMessage: String?,
    @JvmField val errorDetails: Any?,
) : Throwable(errorMessage)

/** Holds the API that handles a host's calls. */
class ApiRegistrar(@JvmField val handlerApi: Any)

class HostApiHandler(@JvmField val registrar: ApiRegistrar)

/** Implemented by the API that the caller registers. */
fun interface IdentifiedApi {
    fun process(identifier: Long, callback: ApiCallback)
}

class ApiCallback(@JvmField val api: HostApiHandler)
