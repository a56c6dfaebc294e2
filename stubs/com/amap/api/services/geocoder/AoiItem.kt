// Stand-in for the AMap SDK class com.amap.api.services.geocoder.AoiItem (AMap's real SDK needs
// its cloud and a GL renderer, and served versions lack the called API).
package com.amap.api.services.geocoder

import com.amap.api.services.core.LatLonPoint

/** An area near a reverse-geocoded point; [distance] is 0 when the point lies inside it. */
class AoiItem internal constructor(
  val aoiName: String?,
  val type: String?,
  val adCode: String?,
  val aoiCenterPoint: LatLonPoint?,
  val distance: Float,
)
