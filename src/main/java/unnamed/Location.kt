/*
 * Holds the state of a fused location session: the client and listener are fixed at construction,
 * and the position, error and location callbacks are optional and set later. LocationTest shows
 * that when positionCallback is null, stopUpdates gets the adapter and errorCallback, if set,
 * receives errorWhileAcquiringPosition.
 */
package unnamed

import android.location.Location

enum class ErrorCode {
    errorWhileAcquiringPosition
}

/** The device's fused location service, a host: the caller hands in its implementation. */
fun interface FusedClient {
    fun stopUpdates(callback: LocationCallbackAdapter?)
}

fun interface LocationObserver {
    fun onLocation(location: Location)
}

fun interface PositionCallback {
    fun onPositionChanged(location: Location)
}

fun interface ErrorCallback {
    fun onError(errorCode: ErrorCode)
}

/**
 * When true, LocationTest expects the delivered location's extras to carry the MSL-altitude flag
 * set to true.
 */
class LocationOptions(@JvmField val useMslAltitude: Boolean)

class FusedLocationManager(@JvmField val fusedClient: FusedClient, @JvmField val locationListener: LocationObserver) {
    @JvmField
    var positionCallback: PositionCallback? = null

    @JvmField
    var errorCallback: ErrorCallback? = null

    @JvmField
    var locationCallback: LocationCallbackAdapter? = null
}

/**
 * Ties one request's options to its manager; options may be null, which the tests use when no
 * altitude flag is wanted.
 */
class LocationCallbackAdapter(@JvmField val manager: FusedLocationManager, @JvmField val options: LocationOptions?)
