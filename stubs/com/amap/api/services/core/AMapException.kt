// Stand-in for the AMap SDK class com.amap.api.services.core.AMapException (AMap's real SDK needs
// its cloud and a GL renderer, and served versions lack the called API).
package com.amap.api.services.core

class AMapException(message: String) : Exception(message) {
  companion object {
    const val CODE_AMAP_SUCCESS = 1000
    internal const val CODE_INVALID_USER_KEY = 1002
    internal const val CODE_UNKNOWN_ERROR = 1900
    internal const val CODE_INVALID_PARAMETER = 1901
  }
}
