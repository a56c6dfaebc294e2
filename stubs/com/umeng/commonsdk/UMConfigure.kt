// Stand-in for Umeng's UMConfigure (com.umeng.umsdk:common): the real SDK's classes are built for
// Android's dex tools only (no stack maps, so a JVM refuses them) and report to Umeng's servers, which
// can't be had. Called members only; each call is recorded in UmengRecord and logged.
package com.umeng.commonsdk

import android.content.Context
import com.umeng.analytics.UmengRecord

object UMConfigure {
  const val DEVICE_TYPE_PHONE = 1

  @JvmStatic
  fun preInit(context: Context, appKey: String, channel: String) {
    UmengRecord.add("preInit", appKey, channel)
  }

  @JvmStatic
  fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String?) {
    UmengRecord.add("init", appKey, channel, deviceType, pushSecret)
  }

  @JvmStatic
  fun setLogEnabled(enabled: Boolean) {
    UmengRecord.add("setLogEnabled", enabled)
  }
}
