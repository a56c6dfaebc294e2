// Stand-in for the AMap SDK class com.amap.api.services.core.LatLonPoint (AMap's real SDK needs
// its cloud and a GL renderer, and served versions lack the called API).
package com.amap.api.services.core

/** A point for the search services; latitude comes first, as in AMap. */
class LatLonPoint(val latitude: Double, val longitude: Double)
