/*
 * Provides a minimal task model. TaskHandle exposes success, result and exception, TaskImpl holds
 * fixed values given at construction, and TaskFuture is a CompletableFuture of any value.
 */
package unnamed

import java.util.concurrent.CompletableFuture

interface TaskHandle {
    fun isSuccessful(): Boolean

    fun getResult(): Any?

    fun getException(): Exception?
}

/** A task that is complete or not, with its result or exception, and that may be cancelled. */
class TaskImpl(
    private val complete: Boolean,
    private val result: Any? = null,
    private val exception: Exception? = null,
    @JvmField val canceled: Boolean = false
) : TaskHandle {
    /**
     * Success needs all three conditions. A complete task with a result but canceled is not
     * successful, and neither is a complete task with an exception.
     */
    override fun isSuccessful() = complete && !canceled && exception == null

    override fun getResult() = result

    override fun getException() = exception
}

class TaskFuture : CompletableFuture<Any?>()
