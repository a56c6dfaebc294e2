// Stand-in for the AMap SDK class com.amap.api.maps.model.MyLocationStyle (AMap's real SDK needs
// its cloud and a GL renderer, and served versions lack the called API).
package com.amap.api.maps.model

/**
 * How the map follows the user's location. Types as in AMap: 0 show once, 1 locate once and
 * centre, 2-5 follow continuously and centre, 6-7 follow continuously without centring.
 */
class MyLocationStyle {
  internal var type = 4

  fun myLocationType(type: Int): MyLocationStyle = apply { this.type = type }
}
