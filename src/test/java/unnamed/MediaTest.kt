/*
 * Tests TaggedHolder built with 0 as the child callback of a MergedPeriod and as an audio sink
 * listener. Calls to the parent callback are recorded as name-and-period pairs, so one list shows
 * both what was called and on which parent.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val calls = ArrayList<Pair<String, MergedPeriod>>()
    private val callback = object : MergedPeriod.Callback {
        override fun onContinueLoadingRequested(source: MergedPeriod) {
            calls.add("continue" to source)
        }

        override fun onPrepared(period: MergedPeriod) {
            calls.add("prepared" to period)
        }
    }

    /**
     * Builds a child that already has count empty track groups, as if it had been prepared.
     */
    private fun prepared(count: Int) =
        SampleQueuePeriod().apply { trackGroups = TrackGroupList(*Array(count) { TrackGroupInfo() }) }

    @Test
    fun lastChildGathersTheTrackGroups() {
        val children = arrayOf(prepared(2), prepared(3))
        val parent = MergedPeriod(callback, children)
        val holder = TaggedHolder(0, parent)
        // First of two children: nothing is merged yet and onPrepared is not called.
        holder.onChildPrepared()
        assertNull(parent.trackGroups)
        // Second child: onPrepared fires once, and the groups of both children are joined in child
        // order, 2 + 3 = 5.
        holder.onChildPrepared()
        assertEquals(listOf("prepared" to parent), calls)
        val expected = children.flatMap { child -> (0 until child.trackGroups.length).map(child.trackGroups::get) }
        assertEquals(expected, (0 until 5).map { parent.trackGroups!!.get(it) })
        assertEquals(5, parent.trackGroups!!.length)
        // A child that was never prepared makes the final merge throw through ensurePrepared.
        val unprepared = TaggedHolder(0, MergedPeriod(callback, arrayOf(SampleQueuePeriod())))
        assertThrows(IllegalStateException::class.java) { unprepared.onChildPrepared() }
    }

    @Test
    fun continueLoadingReachesTheParentCallback() {
        val parent = MergedPeriod(callback, arrayOf())
        // The parent, not the child that asked, is passed on to onContinueLoadingRequested.
        TaggedHolder(0, parent).onContinueLoadingRequested(SampleQueuePeriod())
        assertEquals(listOf("continue" to parent), calls)
    }

    @Test
    fun audioSinkErrorIsPostedToTheListener() {
        val errors = ArrayList<Exception>()
        val error = Exception("sink")
        // The first pass posts through the main looper, so the listener runs only after idle. The
        // second pass has no handler, so nothing is delivered and errors keeps the first pass's
        // single entry.
        for (handler in listOf(Handler(Looper.getMainLooper()), null)) {
            val renderer = AudioCodecRenderer(AudioEventDispatcher(handler) { errors.add(it) })
            TaggedHolder(0, renderer).onAudioSinkError(error)
            // Before idling, errors is empty on the handler pass; on the null pass it already
            // holds the first entry.
            assertTrue(errors.isEmpty() || handler == null)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf(error), errors)
        }
        // Both passes log the same error under MediaCodecAudioRenderer, with or without a handler.
        assertEquals(2, ShadowLog.getLogsForTag("MediaCodecAudioRenderer").count { it.throwable === error })
    }
}
