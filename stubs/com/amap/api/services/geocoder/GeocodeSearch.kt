// Stand-in for the AMap SDK class com.amap.api.services.geocoder.GeocodeSearch (AMap's real SDK
// needs its cloud and a GL renderer, and served versions lack the called API).
package com.amap.api.services.geocoder

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.PlaceBook
import com.amap.api.services.core.ServiceSettings

/** Reverse geocoding against the offline place book; answers on the main thread. */
class GeocodeSearch(context: Context) {
  private val main = Handler(Looper.getMainLooper())
  @Volatile private var listener: OnGeocodeSearchListener? = null

  init {
    ServiceSettings.requirePrivacy()
  }

  interface OnGeocodeSearchListener {
    fun onRegeocodeSearched(result: RegeocodeResult?, code: Int)
    fun onGeocodeSearched(result: GeocodeResult?, code: Int)
  }

  fun setOnGeocodeSearchListener(listener: OnGeocodeSearchListener?) {
    this.listener = listener
  }

  fun getFromLocationAsyn(query: RegeocodeQuery) {
    main.postDelayed({
      // The listener is read on delivery, so one detached meanwhile hears nothing.
      val (result, code) = regeocode(query)
      listener?.onRegeocodeSearched(result, code)
    }, ServiceSettings.cloudDelayMs)
  }

  private fun regeocode(query: RegeocodeQuery): Pair<RegeocodeResult?, Int> {
    val keyCode = ServiceSettings.keyCode()
    if (keyCode != AMapException.CODE_AMAP_SUCCESS) return null to keyCode
    var lat = query.point.latitude
    var lng = query.point.longitude
    if (!lat.isFinite() || !lng.isFinite() || lat !in -90.0..90.0 || lng !in -180.0..180.0 || query.radius !in 0f..3000f) {
      return null to AMapException.CODE_INVALID_PARAMETER
    }
    if (query.latLonType.equals("gps", ignoreCase = true)) PlaceBook.wgsToGcj(lat, lng).let { lat = it.first; lng = it.second }
    return try {
      val full = query.extensions.equals("all", ignoreCase = true)
      RegeocodeResult(PlaceBook.describe(lat, lng, query.radius.toDouble(), full)) to AMapException.CODE_AMAP_SUCCESS
    } catch (e: Exception) {
      null to AMapException.CODE_UNKNOWN_ERROR
    }
  }
}
