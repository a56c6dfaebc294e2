// Stand-in for the AMap SDK class com.amap.api.maps.CameraUpdateFactory (AMap's real SDK needs its
// cloud and a GL renderer, and served versions lack the called API).
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng

object CameraUpdateFactory {
  @JvmStatic fun zoomTo(zoom: Float) = CameraUpdate { CameraPosition(it.target, zoom, it.tilt, it.bearing) }

  @JvmStatic fun newLatLng(target: LatLng) = CameraUpdate { CameraPosition(target, it.zoom, it.tilt, it.bearing) }

  @JvmStatic fun newLatLngZoom(target: LatLng, zoom: Float) =
    CameraUpdate { CameraPosition(target, zoom, it.tilt, it.bearing) }
}
