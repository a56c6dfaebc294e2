/*
 * Exposes one-shot AMap location lookups to React Native as promise-returning methods with three
 * result modes: a region with administrative names, a map point, or coordinates tagged with their
 * coordinate system. Every entry point posts its work to a main-looper handler, so the request
 * fields are only read and written on that thread. At most one request is live at a time. Its id,
 * mode, promise, timeout runnable and client are set together in locate, and every path that ends
 * a live request (result, failure, timeout, cancel or invalidation) resets them through clear.
 */
package com.syvinix.maiababywork.location

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class MaiaLocationModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * Because every method posts its work here, the mutable fields below need no locks.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var client: AMapLocationClient? = null
  /**
   * Id of the live request, or null when idle. Listener, timeout and cancel callbacks compare it
   * with their own id, so a callback from a finished or replaced request does nothing.
   */
  private var requestId: String? = null
  private var requestMode: ResultMode? = null
  private var pending: Promise? = null
  private var deadline: Runnable? = null

  private enum class ResultMode { REGION, SERVICE_POINT, COORDINATES }

  override fun getName() = "MaiaLocation"

  /**
   * Resets every field together. Removing the deadline keeps an old timeout from firing after a
   * new request has started.
   */
  private fun clear() {
    requestId = null
    requestMode = null
    pending = null
    deadline?.let(handler::removeCallbacks)
    deadline = null
    client?.stopLocation()
    client?.onDestroy()
    client = null
  }

  private fun fail(code: String, message: String) {
    // The promise is read before clear() nulls it. When nothing is pending, fail only clears.
    val promise = pending
    clear()
    promise?.reject(code, message)
  }

  @ReactMethod
  fun cancel(id: String) {
    // A cancel whose id no longer matches the live request is ignored.
    handler.post { if (requestId == id) fail("CANCELLED", "定位已取消") }
  }

  @ReactMethod
  fun acknowledgePrivacy(consented: Boolean, promise: Promise) {
    handler.post {
      if (!consented) {
        promise.reject("CONSENT_REQUIRED", "请先同意 App 隐私政策")
        return@post
      }
      try {
        AMapLocationClient.updatePrivacyShow(reactApplicationContext, true, true)
        AMapLocationClient.updatePrivacyAgree(reactApplicationContext, true)
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("PRIVACY", error.message ?: "定位隐私声明失败")
      }
    }
  }

  @ReactMethod fun locate(id: String, key: String, consented: Boolean, promise: Promise) =
    locate(id, key, consented, ResultMode.REGION, promise)

  @ReactMethod fun locatePoint(id: String, key: String, consented: Boolean, promise: Promise) =
    locate(id, key, consented, ResultMode.SERVICE_POINT, promise)

  @ReactMethod fun locateCoordinates(id: String, key: String, consented: Boolean, promise: Promise) =
    locate(id, key, consented, ResultMode.COORDINATES, promise)

  private fun locate(id: String, key: String, consented: Boolean, mode: ResultMode, promise: Promise) {
    val needAddress = mode == ResultMode.REGION
    handler.post {
      if (!consented) {
        promise.reject("CONSENT_REQUIRED", "请先同意 App 隐私政策")
        return@post
      }
      if (key.isBlank()) {
        promise.reject("CONFIGURATION", "定位配置缺失，请联系平台客服")
        return@post
      }
      // A pending coordinates request gives way to a region or point request; anything else is busy.
      when {
        // For example, a live COORDINATES request followed by a new REGION request skips this arm,
        // and the next arm cancels the old request. A live REGION or SERVICE_POINT request, or
        // COORDINATES followed by COORDINATES, is rejected as BUSY.
        requestId != null && (requestMode != ResultMode.COORDINATES || mode == ResultMode.COORDINATES) -> {
          promise.reject("BUSY", "已有定位请求，请稍后重试")
          return@post
        }
        requestId != null -> fail("CANCELLED", "定位已取消")
      }
      val permissions = listOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
      )
      // Either coarse or fine permission is enough. The request is refused only when neither is
      // granted.
      if (permissions.none {
          ContextCompat.checkSelfPermission(reactApplicationContext, it) == PackageManager.PERMISSION_GRANTED
        }) {
        promise.reject("PERMISSION_DENIED", "未获得定位权限，可手动选择地区")
        return@post
      }
      // State is stored before the SDK calls, so an exception in the try block can still reject
      // this promise through fail.
      requestId = id
      requestMode = mode
      pending = promise
      try {
        AMapLocationClient.setApiKey(key)
        AMapLocationClient.updatePrivacyShow(reactApplicationContext, true, true)
        AMapLocationClient.updatePrivacyAgree(reactApplicationContext, true)
        val locationClient = AMapLocationClient(reactApplicationContext)
        client = locationClient
        locationClient.setLocationOption(
          AMapLocationClientOption().apply {
            // Asks for a single fresh fix with the cache disabled. The 10 s HTTP timeout is
            // shorter than the 25 s deadline set below.
            setOnceLocation(true)
            setNeedAddress(needAddress)
            setLocationCacheEnable(false)
            setHttpTimeOut(10_000L)
            AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTPS)
            setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
          },
        )
        locationClient.setLocationListener { location ->
          handler.post {
            // Drops results that belong to a request already cancelled, timed out or replaced.
            if (requestId != id) return@post
            // REGION mode also needs a non-blank adCode. The other modes only need errorCode 0.
            val success = location != null &&
                location.errorCode == 0 &&
                (!needAddress || !location.adCode.isNullOrBlank())
            if (!success) {
              val code = location?.errorCode
              // Error code 7 is reported as CONFIGURATION. Every other failure, including a null
              // location, is reported as LOCATION_FAILED.
              fail(
                if (code == 7) "CONFIGURATION" else "LOCATION_FAILED",
                if (code == 7) "定位配置校验失败，请联系平台客服" else "未能获取当前地区，请重试或手动选择",
              )
              return@post
            }
            val coordinateSystem = when (location.coordType) {
              "GCJ02" -> "gcj02"
              "WGS84" -> "wgs84"
              else -> null
            }
            // COORDINATES accepts GCJ02 or WGS84 and fails on any other coordType.
            if (mode == ResultMode.COORDINATES && coordinateSystem == null) {
              fail("LOCATION_FAILED", "未能确认当前定位坐标系")
              return@post
            }
            // Only SERVICE_POINT reaches this check with an address not needed, and it accepts
            // GCJ02 alone. A WGS84 fix is rejected here.
            if (!needAddress && mode != ResultMode.COORDINATES && location.coordType != "GCJ02") {
              fail("LOCATION_FAILED", "未能确认当前地图位置，请手动选点")
              return@post
            }
            // REGION returns adcode plus names, with missing names sent as "". SERVICE_POINT
            // returns only longitude and latitude. COORDINATES adds coordinateSystem, and accuracy
            // when the fix has one.
            val payload = Arguments.createMap()
            if (needAddress) {
              payload.putString("adcode", location.adCode)
              payload.putString("province", location.province ?: "")
              payload.putString("city", location.city ?: "")
              payload.putString("district", location.district ?: "")
            } else if (mode == ResultMode.COORDINATES) {
              payload.putString("coordinateSystem", coordinateSystem)
              if (location.hasAccuracy()) payload.putDouble("accuracy", location.accuracy.toDouble())
            }
            if (mode != ResultMode.REGION) {
              payload.putDouble("longitude", location.longitude)
              payload.putDouble("latitude", location.latitude)
            }
            val pendingPromise = pending
            clear()
            pendingPromise?.resolve(payload)
          }
        }
        // Rejects with TIMEOUT if no accepted result has arrived 25 s after start.
        deadline = Runnable { if (requestId == id) fail("TIMEOUT", "定位超时，请重试或手动选择") }
        handler.postDelayed(deadline!!, 25_000L)
        locationClient.startLocation()
      } catch (error: Exception) {
        // fail also stops and destroys any client created before the exception.
        fail("SDK_ERROR", "定位服务暂不可用，请重试或手动选择")
      }
    }
  }

  override fun invalidate() {
    // Posted so the rejection and cleanup run on the handler thread like every other state change.
    handler.post { fail("CANCELLED", "定位已取消") }
    super.invalidate()
  }
}
