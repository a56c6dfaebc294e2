// Stand-in for the AMap SDK class com.amap.api.services.geocoder.RegeocodeAddress (AMap's real SDK
// needs its cloud and a GL renderer, and served versions lack the called API).
package com.amap.api.services.geocoder

import com.amap.api.services.core.PoiItem

class RegeocodeAddress internal constructor(
  val province: String?,
  val city: String?,
  val district: String?,
  val adCode: String?,
  val township: String?,
  val formatAddress: String?,
  val building: String?,
  val neighborhood: String?,
  val pois: List<PoiItem>,
  val aois: List<AoiItem>,
)
