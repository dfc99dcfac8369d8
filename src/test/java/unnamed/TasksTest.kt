/*
 * Checks the two task roles of TaggedHolder. With tag 23 it carries a CountDownLatch that success,
 * failure or cancellation releases. With tag 0 it copies a finished task's outcome into a
 * TaskFuture.
 */
package unnamed

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    @Test
    fun eachEndingReleasesTheLatch() {
        val endings =
            listOf<(TaggedHolder) -> Unit>({ it.onSuccess("R") }, { it.onFailure(Exception()) }, { it.onCanceled() })
        for (end in endings) {
            val holder = TaggedHolder(23)
            val latch = holder.payload as CountDownLatch
            thread { end(holder) }
            assertTrue(latch.await(5, TimeUnit.SECONDS))
            // A second ending must do no harm: the count stays at 0, since a latch never counts
            // below zero.
            end(holder)
            assertEquals(0L, latch.count)
        }
    }

    @Test
    fun successfulTaskCompletesTheFuture() {
        val future = TaskFuture()
        TaggedHolder(0, future).onComplete(TaskImpl(true, "R"))
        assertEquals("R", future.get())
    }

    @Test
    fun failedCancelledAndUnfinishedTasks() {
        val error = Exception("boom")
        val failed = TaskFuture()
        TaggedHolder(0, failed).onComplete(TaskImpl(true, exception = error))
        assertSame(error, assertThrows(ExecutionException::class.java) { failed.get() }.cause)
        val cancelled = TaskFuture()
        // The canceled flag wins over the result R.
        TaggedHolder(0, cancelled).onComplete(TaskImpl(true, "R", canceled = true))
        assertTrue(cancelled.isCancelled)
        val pending = TaskFuture()
        // An unfinished task is rejected with IllegalStateException and leaves the future pending.
        assertThrows(IllegalStateException::class.java) { TaggedHolder(0, pending).onComplete(TaskImpl(false)) }
        assertFalse(pending.isDone)
    }
}
