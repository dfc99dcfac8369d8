/*
 * Wraps a flow sink so that each emission is checked. emit must run in the exact coroutine context
 * captured at construction, and before releaseIntercepted clears the target; otherwise it throws
 * IllegalStateException. SinkAdapter forwards emissions unchanged.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/** Hands values on only from the coroutine context it was made in, and only until it is released. */
class CheckedCollector(collector: FlowSink, private val context: CoroutineContext) : FlowSink {
    private var collector: FlowSink? = collector

    override suspend fun emit(value: Any?) {
        // Compares the whole context, so even a withContext that only adds a CoroutineName fails
        // here, as FlowsTest shows.
        check(coroutineContext == context) { "Flow invariant is violated: emission from another coroutine context" }
        val target = checkNotNull(collector) { "Emission after the collector was released" }
        target.emit(value)
    }

    /**
     * After this, every later emit fails the null check above rather than reaching the old
     * collector.
     */
    fun releaseIntercepted() {
        collector = null
    }
}

class SinkAdapter(private val sink: FlowSink, @JvmField val mode: Int) : FlowSink {
    override suspend fun emit(value: Any?) {
        sink.emit(value)
    }
}
