// Stand-in for the AMap SDK class com.amap.api.maps.MapsInitializer (AMap's real SDK needs its
// cloud and a GL renderer, and served versions lack the called API).
package com.amap.api.maps

import android.content.Context

/** Key and privacy state of the map; a map view cannot be built before privacy agreement. */
object MapsInitializer {
  @Volatile internal var key: String? = null
  @Volatile private var shown = false
  @Volatile private var agreed = false

  @JvmStatic fun setApiKey(key: String?) {
    this.key = key
  }

  @JvmStatic fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {
    shown = isContains && isShow
  }

  @JvmStatic fun updatePrivacyAgree(context: Context, isAgree: Boolean) {
    agreed = isAgree
  }

  internal fun requirePrivacy() {
    check(shown && agreed) { "隐私合规校验失败：请先调用 MapsInitializer.updatePrivacyShow 与 updatePrivacyAgree" }
  }
}
