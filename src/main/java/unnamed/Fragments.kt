/*
 * Models the fragment side of permission requests. A FragmentStore keys fragments by their who
 * string, and a FragmentHost queues launched requests oldest first in an ArrayDeque. The tests
 * show permission results being matched to the request at the head of that queue.
 */
package unnamed

import android.view.View
import java.util.ArrayDeque

interface LifecycleHolder

/** A fragment; the app's own fragments override the permission callback. */
open class DialogFragmentHost(@JvmField var showsDialog: Boolean) {
    @JvmField
    var view: View? = null

    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
}

/**
 * requestCode defaults to 0 when a request is queued without one.
 */
class LaunchedRequest(@JvmField val who: String, @JvmField val requestCode: Int = 0)

class FragmentStore {
    @JvmField
    val fragments = HashMap<String, DialogFragmentHost>()

    /**
     * Returns null for a who that was never stored; the permission test expects that case to be
     * logged as an unknown fragment.
     */
    fun findByWho(who: String): DialogFragmentHost? = fragments[who]
}

class FragmentHost {
    @JvmField
    val pendingRequests = ArrayDeque<LaunchedRequest>()

    @JvmField
    val fragmentStore = FragmentStore()
}

class KeyedEntry(@JvmField val keys: LongArray)

class Signal

/** Receives signals; the caller hands one in. */
fun interface SignalTarget {
    fun receive(signal: Signal)
}
