// Stand-in for the AMap SDK class com.amap.api.maps.model.CameraPosition (AMap's real SDK needs
// its cloud and a GL renderer, and served versions lack the called API).
package com.amap.api.maps.model

/** Where the map looks: [target] sits at the centre of the view. */
class CameraPosition(val target: LatLng, val zoom: Float, val tilt: Float, val bearing: Float)
