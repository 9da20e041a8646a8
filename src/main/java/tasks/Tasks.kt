/*
 * Describes a finished task and the listeners told of its completion, failure or success value.
 */
package tasks

interface CompletedTask {
    fun succeeded(): Boolean
    fun outcome(): Any?
    fun failure(): Throwable
}

fun interface CompletionListener {
    fun handleReply(task: CompletedTask)
}

fun interface FailureListener {
    fun onError(e: Exception)
}

fun interface SuccessListener {
    fun invokeCallback(value: Any?)
}
