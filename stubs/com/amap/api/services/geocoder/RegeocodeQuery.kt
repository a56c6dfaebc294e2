// Stand-in for the AMap SDK class com.amap.api.services.geocoder.RegeocodeQuery (AMap's real SDK
// needs its cloud and a GL renderer, and served versions lack the called API).
package com.amap.api.services.geocoder

import com.amap.api.services.core.LatLonPoint

/**
 * Reverse-geocoding request: [radius] in metres (AMap allows 0..3000), [latLonType] "autonavi"
 * (GCJ-02) or "gps" (WGS-84); only extensions "all" brings pois and aois.
 */
class RegeocodeQuery(
  internal val point: LatLonPoint,
  internal val radius: Float,
  internal val latLonType: String,
) {
  var extensions: String = "base"
}
