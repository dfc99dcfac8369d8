/*
 * Checks flows built by TaggedHolder. A block given with 16 emits through a CheckedCollector, a
 * holder built with 17 wraps such a flow, and emissions after release or from another context must
 * fail.
 */
package unnamed

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlowsTest {
    private class ListSink : FlowSink {
        val values = ArrayList<Any?>()

        override suspend fun emit(value: Any?) {
            values.add(value)
        }
    }

    /**
     * The block receives the CheckedCollector itself, so the test can keep a reference to it
     * beyond the collect call.
     */
    private fun flowOf(block: suspend (CheckedCollector) -> Unit) = TaggedHolder(16, block)

    @Test
    fun wrappedBlockEmitsInOrder() = runBlocking {
        val sink = ListSink()
        TaggedHolder(17, flowOf { for (i in 1..3) it.emit(i) }).collect(sink)
        assertEquals(listOf(1, 2, 3), sink.values)
    }

    @Test
    fun releasedOrForeignCollectorsFail() = runBlocking {
        var kept: CheckedCollector? = null
        val boom = IllegalArgumentException("boom")
        // The block's own exception must come out unchanged, while the collector it kept is
        // released on the way out.
        assertSame(boom, runCatching { flowOf { kept = it; throw boom }.collect(ListSink()) }.exceptionOrNull())
        // Emitting through the kept collector afterwards hits the release check and throws
        // IllegalStateException.
        assertTrue(runCatching { kept!!.emit(1) }.exceptionOrNull() is IllegalStateException)
        // Adding only a CoroutineName changes the context, which is enough for the context check
        // to throw.
        val foreign = flowOf { withContext(CoroutineName("other")) { it.emit(1) } }
        assertTrue(runCatching { foreign.collect(ListSink()) }.exceptionOrNull() is IllegalStateException)
    }
}
