// Stand-in for the AMap SDK class com.amap.api.location.AMapLocationClient (AMap's real SDK needs
// its cloud and a GL renderer, and served versions lack the called API).
package com.amap.api.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.amap.api.services.core.PlaceBook

/**
 * Locates through Android's LocationManager on the looper the client was made on, and reports
 * fixes as AMap does (GCJ-02 inside China, address fields from the offline place book). Error
 * codes: 7 no key, 12 no location permission, 13 no provider on, 4 no fix within the HTTP timeout
 * (network positioning only).
 * Like AMap, the constructor throws until the privacy notice was shown and agreed to.
 */
class AMapLocationClient internal constructor(context: Context, mapKey: (() -> String?)?) {
  constructor(context: Context) : this(context, null)

  /** A client the map starts for my-location goes by the map's key and privacy state. */
  private val key: () -> String? = mapKey ?: { apiKey }

  private val context: Context = context.applicationContext ?: context
  private val looper = Looper.myLooper() ?: Looper.getMainLooper()
  private val handler = Handler(looper)
  private val manager = this.context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
  private var option = AMapLocationClientOption()
  private var listener: AMapLocationListener? = null
  private var running = false
  private var providers = emptyList<String>()
  private val updates = object : LocationListener {
    override fun onLocationChanged(fix: Location) {
      if (running) deliver(convert(fix))
    }
  }
  private val timeout = Runnable {
    if (!running) return@Runnable
    deliver(lastKnown()?.let(::convert) ?: failure(4, "定位超时：在限定时间内未取得定位结果"))
  }

  init {
    if (mapKey == null && !(privacyShown && privacyAgreed)) {
      throw Exception("隐私合规校验失败：请先调用 updatePrivacyShow 与 updatePrivacyAgree")
    }
  }

  fun setLocationOption(option: AMapLocationClientOption) {
    this.option = option
  }

  fun setLocationListener(listener: AMapLocationListener) {
    this.listener = listener
  }

  fun startLocation() {
    if (running) stopLocation()
    running = true
    val lm = manager
    val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
      .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    val wanted = when (option.mode) {
      AMapLocationClientOption.AMapLocationMode.Battery_Saving -> listOf(LocationManager.NETWORK_PROVIDER)
      AMapLocationClientOption.AMapLocationMode.Device_Sensors -> listOf(LocationManager.GPS_PROVIDER)
      AMapLocationClientOption.AMapLocationMode.Hight_Accuracy -> listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    }
    providers = wanted.filter { lm != null && runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
    when {
      key().isNullOrBlank() -> return post(failure(7, "KEY鉴权失败：未设置 Key"))
      !granted -> return post(failure(12, "缺少定位权限"))
      lm == null || providers.isEmpty() -> return post(failure(13, "定位失败：没有可用的定位服务，请打开位置信息"))
    }
    if (option.useCache) lastKnown()?.let { post(convert(it)); if (option.once) return }
    try {
      providers.forEach { lm!!.requestLocationUpdates(it, option.intervalMs, 0f, updates, looper) }
    } catch (e: SecurityException) {
      return post(failure(12, "缺少定位权限"))
    }
    // The HTTP time-out is network positioning's: a GPS-only wait has none (AMap: "在仅设备模式下无效").
    if (LocationManager.NETWORK_PROVIDER in providers) handler.postDelayed(timeout, option.timeoutMs)
  }

  fun stopLocation() {
    running = false
    handler.removeCallbacksAndMessages(null)
    runCatching { manager?.removeUpdates(updates) }
  }

  fun onDestroy() {
    stopLocation()
    listener = null
  }

  /** Hands [location] to the listener later on this client's looper, as AMap answers asynchronously. */
  private fun post(location: AMapLocation) {
    handler.post { if (running) deliver(location) }
  }

  private fun deliver(location: AMapLocation) {
    handler.removeCallbacks(timeout)
    if (option.once) stopLocation()
    listener?.onLocationChanged(location)
  }

  private fun lastKnown(): Location? = providers
    .mapNotNull { runCatching { manager?.getLastKnownLocation(it) }.getOrNull() }
    .maxByOrNull { it.time }

  private fun failure(code: Int, info: String) = AMapLocation("lbs").apply {
    errorCode = code
    errorInfo = info
  }

  private fun convert(fix: Location): AMapLocation = AMapLocation(fix).apply {
    if (PlaceBook.inChina(fix.latitude, fix.longitude)) {
      val (lat, lng) = PlaceBook.wgsToGcj(fix.latitude, fix.longitude)
      latitude = lat
      longitude = lng
      coordType = "GCJ02"
    } else {
      coordType = "WGS84"
    }
    if (option.withAddress) {
      runCatching { PlaceBook.describe(latitude, longitude, 0.0, false) }.getOrNull()?.let {
        province = it.province
        city = it.city
        district = it.district
        adCode = it.adCode
        address = it.formatAddress
      }
    }
  }

  companion object {
    @Volatile private var privacyShown = false
    @Volatile private var privacyAgreed = false
    @Volatile private var apiKey: String? = null

    @JvmStatic fun setApiKey(key: String?) {
      apiKey = key
    }

    @JvmStatic fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {
      privacyShown = isContains && isShow
    }

    @JvmStatic fun updatePrivacyAgree(context: Context, isAgree: Boolean) {
      privacyAgreed = isAgree
    }
  }
}
