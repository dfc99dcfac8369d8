/*
 * Feeds LocationResult batches to a LocationCallbackAdapter through TaggedHolder.notifyListener.
 * One list records client stop calls, listener and position callbacks, and error codes, so their
 * relative order can be asserted.
 */
package unnamed

import android.location.Location
import com.google.android.gms.location.LocationResult
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val seen = ArrayList<Any?>()
    /**
     * Both lambdas write to seen, each tagging its calls so stop and listener events stay
     * distinguishable.
     */
    private val manager = FusedLocationManager({ seen.add("stop" to it) }, { seen.add("listener" to it) })

    private fun deliver(locations: List<Location>, adapter: LocationCallbackAdapter) {
        // TaggedHolder receives the result; the adapter, and through it the manager, is the
        // listener being notified.
        TaggedHolder(0, LocationResult(locations)).notifyListener(adapter)
    }

    @Test
    fun lastLocationIsDeliveredWithTheAltitudeFlag() {
        manager.positionCallback = PositionCallback { seen.add("position" to it) }
        val last = Location("fused")
        deliver(listOf(Location("fused"), last), LocationCallbackAdapter(manager, LocationOptions(true)))
        // Only the last location of the batch is delivered, first to the manager's listener and
        // then to the position callback.
        assertEquals(listOf("listener" to last, "position" to last), seen)
        // With LocationOptions(true), the delivered location's extras get
        // geolocator_use_mslAltitude set to true.
        assertTrue(last.extras!!.getBoolean("geolocator_use_mslAltitude"))
    }

    @Test
    fun emptyResultsAndMissingCallbacks() {
        manager.positionCallback = PositionCallback { seen.add("position" to it) }
        // An empty batch produces no call at all, not even a stop.
        deliver(emptyList(), LocationCallbackAdapter(manager, null))
        assertTrue(seen.isEmpty())
        manager.positionCallback = null
        val adapter = LocationCallbackAdapter(manager, null)
        manager.locationCallback = adapter
        // With no position callback, updates stop using this adapter; with no error callback,
        // nothing else is recorded.
        deliver(listOf(Location("fused")), adapter)
        manager.errorCallback = ErrorCallback { seen.add(it) }
        // With an error callback set, updates stop again and the callback receives
        // errorWhileAcquiringPosition.
        deliver(listOf(Location("fused")), adapter)
        assertEquals(listOf("stop" to adapter, "stop" to adapter, ErrorCode.errorWhileAcquiringPosition), seen)
        // The two missing-callback deliveries leave two entries under FlutterGeolocator between
        // them.
        assertEquals(2, ShadowLog.getLogsForTag("FlutterGeolocator").size)
    }
}
