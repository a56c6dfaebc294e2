package com.syvinix.maiababywork.location

import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.syvinix.maiababywork.host.JsHost
import com.syvinix.maiababywork.host.locationSteps
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaceMapTest {
  @Test
  fun mapLoadsFollowsTheUserAndReportsDragsAndTaps() {
    val host = JsHost()
    shadowOf(host.activity.get().application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
    locationSteps(host, "location-providers", "gps")
    @Suppress("UNCHECKED_CAST") val manager = host.viewManagers["MaiaPlaceMap"] as ViewManager<android.view.View, *>
    val view = manager.createView(12, ThemedReactContext(host.context, host.activity.get(), null, -1), null, null, null)
    host.activity.get().findViewById<ViewGroup>(android.R.id.content)
      .addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    val props = JavaOnlyMap.of("apiKey", "k", "coordinate", JavaOnlyMap.of("latitude", 31.2397, "longitude", 121.4997))
    manager.updateProperties(view, ReactStylesDiffMap(props))
    host.idle(100)
    locationSteps(host, "location-fix", "gps 31.241595 121.495194 12")
    host.idle(100)
    locationSteps(host, "map-drag", "12 100 100 300 300")
    locationSteps(host, "map-tap", "12 200 200")
    host.idle(100)
    val names = host.events.map { it.split(' ')[3] }
    assertEquals(listOf("topMapLoaded", "topMapUserLocation", "topMapMoveStart", "topMapIdle", "topMapMoveStart", "topMapIdle"), names)
    assert(host.events[1].contains("\"accuracy\":12"))
  }
}
