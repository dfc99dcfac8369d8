/*
 * Models media periods. A MergedPeriod starts with pendingChildren equal to its child count;
 * MediaTest shows it counting down as children prepare and, at zero, holding their track groups
 * concatenated. Audio sink errors go through an AudioEventDispatcher whose Handler may be null,
 * and AudioEventTask reports the stored error to its listener when run.
 */
package unnamed

import android.os.Handler

class TrackGroupInfo

class TrackGroupList(vararg groups: TrackGroupInfo?) {
    private val groups = groups

    @JvmField
    val length = groups.size

    /**
     * Throws for an index outside 0 until length, because groups is a plain array.
     */
    fun get(i: Int): TrackGroupInfo? = groups[i]
}

class SampleQueuePeriod {
    /** Set when the period is prepared. */
    lateinit var trackGroups: TrackGroupList

    fun ensurePrepared() {
        // Reading the lateinit field before assignment would throw
        // UninitializedPropertyAccessException; this check raises IllegalStateException with a
        // clearer message instead.
        check(::trackGroups.isInitialized) { "Period is not prepared" }
    }
}

class MergedPeriod(@JvmField val callback: Callback, @JvmField val children: Array<SampleQueuePeriod>) {
    /**
     * With no children, this starts at 0.
     */
    @JvmField
    var pendingChildren = children.size

    /**
     * Stays null until every child has prepared and the groups are merged.
     */
    @JvmField
    var trackGroups: TrackGroupList? = null

    /** The player's callback, handed in by the caller. */
    interface Callback {
        fun onContinueLoadingRequested(source: MergedPeriod)

        fun onPrepared(period: MergedPeriod)
    }
}

/** The listener that audio events are reported to, handed in by the caller. */
fun interface AudioEventListener {
    fun onAudioSinkError(error: Exception)
}

class AudioEventDispatcher(@JvmField val handler: Handler?, @JvmField val listener: AudioEventListener)

class AudioCodecRenderer(@JvmField val eventDispatcher: AudioEventDispatcher)

class AudioEventTask(
    private val dispatcher: AudioEventDispatcher,
    private val error: Exception,
    @JvmField val kind: Int
) : Runnable {
    /**
     * Always reports the one stored error, whichever thread runs it.
     */
    override fun run() {
        dispatcher.listener.onAudioSinkError(error)
    }
}
