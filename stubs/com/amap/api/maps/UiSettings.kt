// Stand-in for the AMap SDK class com.amap.api.maps.UiSettings (AMap's real SDK needs its cloud and
// a GL renderer, and served versions lack the called API).
package com.amap.api.maps

/** Map controls and gestures. The stand-in draws no controls and pans by touch only. */
class UiSettings internal constructor() {
  var isZoomControlsEnabled = true
  var isCompassEnabled = false
  var isRotateGesturesEnabled = true
  var isTiltGesturesEnabled = true
  var isScaleControlsEnabled = false
  var isMyLocationButtonEnabled = false
}
