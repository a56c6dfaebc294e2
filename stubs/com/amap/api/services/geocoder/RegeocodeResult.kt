// Stand-in for the AMap SDK class com.amap.api.services.geocoder.RegeocodeResult (AMap's real SDK
// needs its cloud and a GL renderer, and served versions lack the called API).
package com.amap.api.services.geocoder

class RegeocodeResult internal constructor(val regeocodeAddress: RegeocodeAddress?)
