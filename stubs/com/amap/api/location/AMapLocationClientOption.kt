// Stand-in for the AMap SDK class com.amap.api.location.AMapLocationClientOption (AMap's real SDK
// needs its cloud and a GL renderer, and served versions lack the called API).
package com.amap.api.location

class AMapLocationClientOption {
  internal var once = false
  internal var withAddress = true
  internal var useCache = true
  internal var timeoutMs = 30_000L
  internal var intervalMs = 2_000L
  internal var mode = AMapLocationMode.Hight_Accuracy

  enum class AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

  enum class AMapLocationProtocol { HTTP, HTTPS }

  fun setOnceLocation(once: Boolean) = apply { this.once = once }

  fun setNeedAddress(need: Boolean) = apply { withAddress = need }

  /** With the cache on, the device's last known fix answers at once. */
  fun setLocationCacheEnable(enable: Boolean) = apply { useCache = enable }

  /**
   * Network positioning's time-out: how long to wait for a fresh fix before falling back to the last
   * known one, or failing; none for a GPS-only wait (AMap: no effect in Device_Sensors mode).
   */
  fun setHttpTimeOut(ms: Long) = apply { timeoutMs = ms.coerceAtLeast(1_000L) }

  fun setLocationMode(mode: AMapLocationMode) = apply { this.mode = mode }

  companion object {
    /** Recorded only: the stand-in makes no requests. */
    @Volatile internal var protocol = AMapLocationProtocol.HTTP

    @JvmStatic fun setLocationProtocol(protocol: AMapLocationProtocol) {
      this.protocol = protocol
    }
  }
}
