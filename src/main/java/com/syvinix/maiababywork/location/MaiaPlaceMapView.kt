/*
 * Hosts an AMap TextureMapView inside a React Native view and reports map events back to
 * JavaScript. configure builds the map once a key arrives and wires its listeners. setPoint and
 * onLayout both feed applyPendingCenter, which moves the camera only when the map has a nonzero
 * size. The flags userMoved, gesturing, programmatic and appliedCenter are shared across the
 * touch, camera and click callbacks to tell user moves from code-driven ones. Host lifecycle
 * callbacks forward resume and pause to the map, and dispose tears it down.
 */
package com.syvinix.maiababywork.location

import android.os.Bundle
import android.view.MotionEvent
import android.widget.FrameLayout
import com.amap.api.location.AMapLocation
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MyLocationStyle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import kotlin.math.abs

class MaiaPlaceMapView(private val reactContext: ThemedReactContext) :
    FrameLayout(reactContext),
    LifecycleEventListener {
  private var mapView: TextureMapView? = null
  private var pendingCenter: LatLng? = null
  private var pendingInitial = false
  /**
   * Set by a drag or tap and never cleared here; it stops user-location events and lets an initial
   * point be ignored.
   */
  private var userMoved = false
  /**
   * Marks a camera move started by code so that its camera-finish callback does not emit
   * topMapIdle.
   */
  private var programmatic = false
  private var gesturing = false
  /**
   * Must be true before applyPendingCenter may skip a move as already on target.
   */
  private var appliedCenter = false

  init {
    reactContext.addLifecycleEventListener(this)
  }

  /**
   * Events go out under this view's React tag; if no dispatcher is found, the event is dropped.
   */
  private fun emit(name: String, data: WritableMap = Arguments.createMap()) {
    UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)?.dispatchEvent(
        PlaceMapEvent(UIManagerHelper.getSurfaceId(this), id, name, data),
    )
  }

  private fun point(value: LatLng): WritableMap = Arguments.createMap().also {
    it.putDouble("longitude", value.longitude)
    it.putDouble("latitude", value.latitude)
  }

  fun configure(key: String?) {
    // Only the first non-blank key builds a map; calls made after a map exists do nothing.
    if (key.isNullOrBlank() || mapView != null) return
    try {
      MapsInitializer.setApiKey(key)
      MapsInitializer.updatePrivacyShow(reactContext, true, true)
      MapsInitializer.updatePrivacyAgree(reactContext, true)
      val nextMap = TextureMapView(reactContext)
      mapView = nextMap
      addView(
          nextMap,
          LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
          ),
      )
      // The map is created and resumed at once rather than waiting for the next onHostResume.
      nextMap.onCreate(Bundle())
      nextMap.onResume()
      val amap = nextMap.map
      amap.setOnMapLoadedListener { emit("topMapLoaded") }
      amap.uiSettings.isZoomControlsEnabled = false
      amap.uiSettings.isCompassEnabled = false
      amap.uiSettings.isRotateGesturesEnabled = false
      amap.uiSettings.isTiltGesturesEnabled = false
      amap.uiSettings.isScaleControlsEnabled = true
      amap.uiSettings.isMyLocationButtonEnabled = false
      amap.setMyLocationStyle(MyLocationStyle().apply { myLocationType(6) })
      amap.setOnMyLocationChangeListener { location ->
        if (!userMoved && location != null && location.hasAccuracy() && location.accuracy > 0f) {
          // AMap fixes must be successful and in GCJ-02 coordinates; other locations pass through
          val accepted = if (location is AMapLocation) {
            location.errorCode == 0 && location.coordType == "GCJ02"
          } else {
            true
          }
          if (!accepted) return@setOnMyLocationChangeListener
          emit("topMapUserLocation", Arguments.createMap().apply {
            putDouble("longitude", location.longitude)
            putDouble("latitude", location.latitude)
            putDouble("accuracy", location.accuracy.toDouble())
            putDouble("timestamp", location.time.toDouble())
          })
        }
      }
      amap.isMyLocationEnabled = true
      // With no pending center, the map starts at zoom level 4.
      if (pendingCenter == null) amap.moveCamera(CameraUpdateFactory.zoomTo(4f))
      amap.setOnMapTouchListener { event ->
        if (event.actionMasked == MotionEvent.ACTION_MOVE && !gesturing) {
          userMoved = true
          gesturing = true
          programmatic = false
          emit("topMapMoveStart")
        }
      }
      amap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
        override fun onCameraChange(position: CameraPosition?) = Unit

        override fun onCameraChangeFinish(position: CameraPosition?) {
          // Idle is emitted only for user gestures, but both flags reset after every finish,
          // including programmatic ones.
          if (position != null && gesturing && !programmatic) {
            appliedCenter = true
            emit("topMapIdle", point(position.target))
          }
          gesturing = false
          programmatic = false
        }
      })
      amap.setOnMapClickListener { latLng ->
        userMoved = true
        appliedCenter = true
        emit("topMapMoveStart")
        // programmatic is set before moveCamera so the following camera finish skips idle, which
        // is emitted here directly with the tapped point.
        programmatic = true
        amap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
        emit("topMapIdle", point(latLng))
      }
      applyPendingCenter()
    } catch (_: Exception) {
      emit("topMapError", Arguments.createMap().apply {
        putString("message", "地图加载失败，请检查网络后重新打开")
      })
    }
  }

  private fun applyPendingCenter() {
    val center = pendingCenter ?: return
    val currentMap = mapView ?: return
    // With a zero size, pendingCenter is kept so that the next onLayout retries it.
    if (currentMap.width == 0 || currentMap.height == 0) return
    val amap = currentMap.map
    pendingCenter = null
    // An initial point is discarded once the user has moved the map, and since pendingCenter is
    // already cleared it is never retried.
    if (pendingInitial && userMoved) return
    val target = amap.cameraPosition.target
    // Skip moving when the camera already sits on the requested center
    if (
        appliedCenter &&
        abs(target.latitude - center.latitude) < 0.000001 &&
        abs(target.longitude - center.longitude) < 0.000001
    )
      // For example, with the camera at latitude 31.23 and a request for 31.2300005, the
      // difference of 0.0000005 is under 0.000001, so no move happens.
      return
    programmatic = true
    gesturing = false
    amap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 16f))
    appliedCenter = true
  }

  fun setPoint(value: ReadableMap?) {
    // Clearing first means an invalid or incomplete point cancels any center still waiting.
    pendingCenter = null
    if (value == null || !value.hasKey("latitude") || !value.hasKey("longitude")) return
    // A missing "initial" key counts as false.
    pendingInitial = value.hasKey("initial") && value.getBoolean("initial")
    val latitude = value.getDouble("latitude")
    val longitude = value.getDouble("longitude")
    // The MAX_VALUE checks reject NaN because every comparison with NaN is false; a latitude of 95
    // fails the range check and leaves no pending center.
    if (
        !(abs(latitude) <= Double.MAX_VALUE &&
            abs(longitude) <= Double.MAX_VALUE &&
            abs(latitude) <= 90.0 &&
            abs(longitude) <= 180.0)
    )
      return
    pendingCenter = LatLng(latitude, longitude)
    applyPendingCenter()
  }

  override fun onLayout(
      changed: Boolean,
      left: Int,
      top: Int,
      right: Int,
      bottom: Int,
  ) {
    super.onLayout(changed, left, top, right, bottom)
    // Sizes the map to this view's full bounds, then retries any center that waited for a nonzero
    // size.
    mapView?.layout(0, 0, right - left, bottom - top)
    applyPendingCenter()
  }

  override fun onHostResume() {
    mapView?.onResume()
  }

  override fun onHostPause() {
    mapView?.onPause()
  }

  override fun onHostDestroy() {
    dispose()
  }

  fun dispose() {
    // Location is disabled with errors ignored before pause and destroy, and the view is detached
    // afterward.
    reactContext.removeLifecycleEventListener(this)
    try {
      mapView?.map?.isMyLocationEnabled = false
    } catch (_: Exception) {
    }
    mapView?.onPause()
    mapView?.onDestroy()
    mapView = null
    removeAllViews()
  }
}
