/*
 * Exercises TaggedHolder through its role interfaces, one job per test: dialog-fragment view
 * checks, permission result routing, first-wins key registration, signal delivery, surface
 * forwarding, and payloads chosen by constructor argument. RecordingProducer implements the
 * engine's SurfaceProducer and logs frame and release calls in order, so the sequence can be
 * asserted.
 */
package unnamed

import android.graphics.SurfaceTexture
import android.util.SparseArray
import android.view.Surface
import android.view.View
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry.SurfaceProducer
import java.util.UUID
import java.util.concurrent.CountDownLatch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Stands in for the engine's surface producer and records the calls that reach it. */
class RecordingProducer : SurfaceProducer {
    /**
     * Only scheduleFrame and release are recorded; a size change is kept as state and read back
     * through getWidth and getHeight.
     */
    val calls = ArrayList<String>()
    /**
     * One surface serves the producer's whole lifetime, so getSurface returns the same object
     * every time.
     */
    private val surface = Surface(SurfaceTexture(0))
    private var size = listOf(0, 0)

    /**
     * A fixed id lets the test check that getId is forwarded.
     */
    override fun id() = 9L

    override fun setSize(width: Int, height: Int) {
        size = listOf(width, height)
    }

    override fun getWidth() = size[0]

    override fun getHeight() = size[1]

    override fun getSurface() = surface

    override fun scheduleFrame() {
        calls.add("frame")
    }

    override fun release() {
        calls.add("release")
    }
}

@RunWith(RobolectricTestRunner::class)
class HolderJobsTest {
    @Test
    fun dialogObserverRejectsAnOwnerWhileShowingADialogWithoutAView() {
        val fragment = DialogFragmentHost(true)
        val holder = TaggedHolder(0, fragment)
        // A null owner is accepted without looking at the view.
        holder.onChanged(null)
        // A non-null owner while showsDialog is true and view is null throws, with the fragment
        // named in the message.
        val error = assertThrows(IllegalStateException::class.java) { holder.onChanged(object : LifecycleHolder {}) }
        assertEquals(
            "Fragment $fragment did not return a View from onCreateView() or this was called before onCreateView().",
            error.message
        )
        // Once the fragment has a view, the same call passes.
        fragment.view = View(RuntimeEnvironment.getApplication())
        holder.onChanged(object : LifecycleHolder {})
    }

    @Test
    fun permissionResultsReachTheOldestRequestsFragment() {
        val host = FragmentHost()
        val delivered = ArrayList<String>()
        host.fragmentStore.fragments["known"] = object : DialogFragmentHost(false) {
            override fun onRequestPermissionsResult(
                requestCode: Int, permissions: Array<String>, grantResults: IntArray
            ) {
                delivered.add("$requestCode ${permissions.toList()} ${grantResults.toList()}")
            }
        }
        // The queue holds known with code 7, then gone with the default code 0.
        host.pendingRequests.addAll(listOf(LaunchedRequest("known", 7), LaunchedRequest("gone")))
        val holder = TaggedHolder(0, host)
        // Three results arrive. The first reaches known, the second finds no fragment for gone and
        // logs, and the third finds an empty queue and logs.
        repeat(3) { holder.onActivityResult(mapOf("a" to true, "b" to false)) }
        // Map entries become parallel arrays in map order, with true sent as 0 and false as -1.
        assertEquals(listOf("7 [a, b] [0, -1]"), delivered)
        val expected = listOf(
            "Permission request result delivered for unknown Fragment gone",
            "No permissions were requested for $holder"
        )
        assertEquals(expected, ShadowLog.getLogsForTag("FragmentManager").map { it.msg })
    }

    @Test
    fun keyRegistryKeepsTheFirstEntryPerKey() {
        val holder = TaggedHolder(4)
        val first = KeyedEntry(longArrayOf(1, 2))
        // This entry registers under its first key, 1; its second key, 2, is not registered.
        holder.register(first)
        // A later entry whose first key is already taken is ignored, so the first one wins.
        holder.register(KeyedEntry(longArrayOf(1)))
        // An entry with no keys adds nothing.
        holder.register(KeyedEntry(longArrayOf()))
        assertEquals(mapOf(1L to first), holder.payload)
    }

    @Test
    fun signalReachesItsTarget() {
        val received = ArrayList<Signal>()
        val signal = Signal()
        TaggedHolder(0, SignalTarget { received.add(it) }).deliver(signal)
        assertEquals(listOf(signal), received)
    }

    @Test
    fun surfaceHandleReachesTheProducerUntilReleased() {
        val producer = RecordingProducer()
        val holder = TaggedHolder(0, producer)
        // Size, id and surface all pass through to the producer.
        holder.setSize(3, 4)
        holder.scheduleFrame()
        assertEquals(listOf(3, 4), listOf(holder.getWidth(), holder.getHeight()))
        assertEquals(9L, holder.getId())
        assertSame(producer.getSurface(), holder.getSurface())
        holder.release()
        assertEquals(listOf("frame", "release"), producer.calls)
        // After release, the holder no longer reaches the producer: scheduleFrame throws
        // NullPointerException, and the call log stays at frame and release.
        assertThrows(NullPointerException::class.java) { holder.scheduleFrame() }
    }

    @Test
    fun channelsAndDefaultKindsGetTheirPayloads() {
        val messenger = object : ChannelMessenger {}
        // A ChannelMessenger argument gives kind 13 and a MethodChannel named flutter/navigation,
        // using JsonCallCodec.INSTANCE.
        val navigation = TaggedHolder(messenger).payload as MethodChannel
        val navigationParts = listOf(navigation.messenger, navigation.name, navigation.codec)
        assertEquals(listOf(messenger, "flutter/navigation", JsonCallCodec.INSTANCE), navigationParts)
        // The channel's handler must be a NavigationHandler.
        assertTrue(navigation.handler is NavigationHandler)
        val endpoint = object : MessengerEndpoint {}
        // A MessengerEndpoint argument gives kind 11 and the key-event channel using
        // JsonMessageFormat.INSTANCE.
        val keyEvents = TaggedHolder(endpoint).payload as JsonMessageChannel
        val keyEventParts = listOf(keyEvents.messenger, keyEvents.name, keyEvents.codec)
        assertEquals(listOf(endpoint, "flutter/keyevent", JsonMessageFormat.INSTANCE), keyEventParts)
        // 0 with no other argument yields a composite whose sources are GENERATED, then the
        // holder's fallback source.
        val composite = TaggedHolder(0).payload as CompositeInfoSource
        assertEquals(listOf(BasicInfoSource.GENERATED, TaggedHolder.fallbackInfoSource), composite.sources.toList())
        // 4, 8, 20 and 23 give a LinkedHashMap, a HashMap, a SparseArray and a CountDownLatch in
        // turn, and 19 gives no payload.
        val payloadTypes = listOf(4, 8, 20, 23, 19).map { TaggedHolder(it).payload?.javaClass }
        val expectedTypes = listOf(LinkedHashMap::class.java, HashMap::class.java, SparseArray::class.java)
        assertEquals(expectedTypes + CountDownLatch::class.java + null, payloadTypes)
        val systemId = UUID.randomUUID()
        // The four-argument form takes kind 15 and keeps the UUID as its payload.
        val drm = TaggedHolder(systemId, 1, null, null)
        val kinds = listOf(TaggedHolder(messenger).kind, TaggedHolder(endpoint).kind, drm.kind, drm.payload)
        assertEquals(listOf(13, 11, 15, systemId), kinds)
    }
}
