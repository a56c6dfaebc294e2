// Stand-in for the AMap SDK class com.amap.api.services.core.ServiceSettings (AMap's real SDK
// needs its cloud and a GL renderer, and served versions lack the called API).
package com.amap.api.services.core

import android.content.Context

/** Key and privacy state of the search services; searches refuse to start before agreement. */
class ServiceSettings private constructor() {
  @Volatile internal var key: String? = null

  fun setApiKey(key: String?) {
    this.key = key
  }

  companion object {
    private val instance = ServiceSettings()
    @Volatile private var shown = false
    @Volatile private var agreed = false

    /** Stand-in only: how long AMap's cloud takes to answer a search (0: at once); tests set it for a slow network. */
    @Volatile var cloudDelayMs = 0L

    @JvmStatic fun getInstance(): ServiceSettings = instance

    @JvmStatic fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {
      shown = isContains && isShow
    }

    @JvmStatic fun updatePrivacyAgree(context: Context, isAgree: Boolean) {
      agreed = isAgree
    }

    /** Search objects cannot be built until the privacy notice was shown and agreed to. */
    internal fun requirePrivacy() {
      if (!shown || !agreed) throw AMapException("隐私合规校验失败：请先调用 updatePrivacyShow 与 updatePrivacyAgree")
    }

    /** Result code for a request made now: a missing key fails as an invalid key would. */
    internal fun keyCode() =
      if (instance.key.isNullOrBlank()) AMapException.CODE_INVALID_USER_KEY else AMapException.CODE_AMAP_SUCCESS
  }
}
