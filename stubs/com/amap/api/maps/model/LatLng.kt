// Stand-in for the AMap SDK class com.amap.api.maps.model.LatLng (AMap's real SDK needs its cloud
// and a GL renderer, and served versions lack the called API).
package com.amap.api.maps.model

/** A map coordinate; like AMap, latitude is clamped to ±90 and longitude wrapped into [-180, 180). */
class LatLng(latitude: Double, longitude: Double) {
  val latitude: Double = latitude.coerceIn(-90.0, 90.0)
  val longitude: Double =
    if (longitude >= -180.0 && longitude < 180.0) longitude else ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0

  override fun toString() = "lat/lng: ($latitude,$longitude)"
}
