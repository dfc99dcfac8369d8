// Stand-in for Google Play services' LocationResult: the delivered locations, oldest first.
package com.google.android.gms.location

import android.location.Location

/**
 * Built and read directly here; Play services uses create() and getLocations().
 */
class LocationResult(@JvmField val locations: List<Location>)
