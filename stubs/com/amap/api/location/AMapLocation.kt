// Stand-in for the AMap SDK class com.amap.api.location.AMapLocation (AMap's real SDK needs its
// cloud and a GL renderer, and served versions lack the called API).
package com.amap.api.location

import android.location.Location

/**
 * A fix as AMap reports it: an android Location whose coordinates are GCJ-02 inside China
 * ([coordType] "GCJ02") and WGS-84 elsewhere ("WGS84"), with [errorCode] 0 on success.
 */
class AMapLocation : Location {
  internal constructor(provider: String) : super(provider)
  internal constructor(fix: Location) : super(fix)

  var errorCode: Int = 0
    internal set
  var errorInfo: String = "success"
    internal set
  var coordType: String? = null
    internal set
  var province: String? = null
    internal set
  var city: String? = null
    internal set
  var district: String? = null
    internal set
  var adCode: String? = null
    internal set
  var address: String? = null
    internal set
}
