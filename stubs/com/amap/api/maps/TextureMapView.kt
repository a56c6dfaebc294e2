// Stand-in for the AMap SDK class com.amap.api.maps.TextureMapView (AMap's real SDK needs its cloud
// and a GL renderer, and served versions lack the called API).
package com.amap.api.maps

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * A plain view holding an [AMap]: it draws no tiles, but reports load after its first layout and
 * feeds its touches to the map. Construction fails until the map privacy notice was agreed to.
 */
class TextureMapView(context: Context) : FrameLayout(context) {
  init {
    MapsInitializer.requirePrivacy()
  }

  val map: AMap = AMap(this)

  fun onCreate(savedState: Bundle?) = Unit

  fun onResume() = map.resume()

  fun onPause() = map.pause()

  fun onDestroy() = map.destroy()

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    map.laidOut(right - left, bottom - top)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean = map.touch(event) || super.onTouchEvent(event)
}
