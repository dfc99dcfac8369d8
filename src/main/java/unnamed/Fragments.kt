package unnamed

import java.util.ArrayDeque

interface LifecycleHolder

class DialogFragmentHost(@JvmField var showsDialog: Boolean)

class LaunchedRequest(@JvmField val who: String)

class FragmentStore {
    @JvmField
    val fragments = HashMap<String, DialogFragmentHost>()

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
