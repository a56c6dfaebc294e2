// Stand-in for the AMap SDK class com.amap.api.services.core.PoiItem (AMap's real SDK needs its
// cloud and a GL renderer, and served versions lack the called API).
package com.amap.api.services.core

/** One point of interest as the search services report it. */
class PoiItem internal constructor(
  val latLonPoint: LatLonPoint?,
  val title: String?,
  val snippet: String?,
  val typeCode: String?,
  val typeDes: String?,
  val provinceName: String?,
  val cityName: String?,
  val adName: String?,
  val adCode: String?,
)
