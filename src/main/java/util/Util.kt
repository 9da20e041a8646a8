/*
 * Small shared helpers: a completer-backed result, an inline executor, a main-thread check and
 * logging with shortened tags.
 */
package util

import android.os.Looper
import android.util.Log
import futures.CompleterResolver
import futures.ResultCompleter
import listenable.PendingResult
import java.util.concurrent.Executor

/**
 * create hands the completer to the resolver before returning, so the resolver may complete it
 * right away.
 */
object FutureFactory {
    /** A new pending result; the resolver gets its completer. */
    @JvmStatic
    fun create(resolver: CompleterResolver): PendingResult = ResultCompleter().also { resolver.shutdown(it) }
}

/**
 * execute runs the task on the caller's thread before returning, so tests see completion
 * immediately.
 */
object ExecutorSource {
    @JvmStatic
    fun direct(): Executor = Executor { it.run() }
}

object MainThread {
    @JvmStatic
    fun check() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw IllegalStateException("Not in application's main thread")
    }
}

object CctLogger {
    /** Log tags longer than 23 characters are refused on older Android versions. */
    @JvmStatic
    fun tagFor(tag: String): String = tag.take(23)

    @JvmStatic
    fun debug(tag: String, format: String, vararg args: Any?) {
        // A 30-character tag becomes its first 23 characters; the message is formatted only when
        // debug logging is on.
        val logTag = tagFor(tag)
        if (Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, String.format(format, *args))
    }

    @JvmStatic
    fun error(tag: String, message: String, e: Throwable) {
        Log.e(tagFor(tag), message, e)
    }
}
