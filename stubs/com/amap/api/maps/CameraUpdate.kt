// Stand-in for the AMap SDK class com.amap.api.maps.CameraUpdate (AMap's real SDK needs its cloud
// and a GL renderer, and served versions lack the called API).
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition

/** A change applied to the camera by AMap.moveCamera. */
class CameraUpdate internal constructor(internal val change: (CameraPosition) -> CameraPosition)
