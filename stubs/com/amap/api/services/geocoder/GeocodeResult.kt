// Stand-in for the AMap SDK class com.amap.api.services.geocoder.GeocodeResult (AMap's real SDK
// needs its cloud and a GL renderer, and served versions lack the called API). Only named by the
// listener; forward geocoding is not offered.
package com.amap.api.services.geocoder

class GeocodeResult internal constructor()
