// Stand-in for the AMap SDK interface com.amap.api.location.AMapLocationListener (AMap's real SDK
// needs its cloud and a GL renderer, and served versions lack the called API).
package com.amap.api.location

fun interface AMapLocationListener {
  fun onLocationChanged(location: AMapLocation)
}
