// Stand-in for the AMap SDK class com.amap.api.maps.AMap (AMap's real SDK needs its cloud and a GL
// renderer, and served versions lack the called API).
package com.amap.api.maps

import android.location.Location
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MyLocationStyle
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

/**
 * The map controller behind a [TextureMapView]: keeps the camera (Web Mercator, 256 dp tiles,
 * zoom 3..20), turns one-finger drags into pans and taps into clicks, reports camera changes after
 * each move, and runs a location client for my-location.
 */
class AMap internal constructor(private val view: TextureMapView) {
  private val main = Handler(Looper.getMainLooper())
  private val density = view.resources.displayMetrics.density.toDouble()
  private val slop = ViewConfiguration.get(view.context).scaledTouchSlop
  private var camera = CameraPosition(LatLng(39.90923, 116.397428), 10f, 0f, 0f)
  private var style = MyLocationStyle()
  private var locator: AMapLocationClient? = null
  private var centredOnce = false
  private var loaded = false
  private var resumed = false
  private var destroyed = false
  private var downX = 0f
  private var downY = 0f
  private var lastX = 0f
  private var lastY = 0f
  private var dragging = false
  private var tracking = false

  private var loadedListener: OnMapLoadedListener? = null
  private var locationListener: OnMyLocationChangeListener? = null
  private var touchListener: OnMapTouchListener? = null
  private var cameraListener: OnCameraChangeListener? = null
  private var clickListener: OnMapClickListener? = null

  fun interface OnMapLoadedListener { fun onMapLoaded() }

  fun interface OnMyLocationChangeListener { fun onMyLocationChange(location: Location?) }

  fun interface OnMapTouchListener { fun onTouch(event: MotionEvent) }

  fun interface OnMapClickListener { fun onMapClick(point: LatLng) }

  interface OnCameraChangeListener {
    fun onCameraChange(position: CameraPosition?)
    fun onCameraChangeFinish(position: CameraPosition?)
  }

  val uiSettings = UiSettings()

  val cameraPosition: CameraPosition get() = camera

  /** Turning this on runs a location client while the map is resumed; fixes reach the listener. */
  var isMyLocationEnabled = false
    set(value) {
      field = value
      centredOnce = false
      syncLocator()
    }

  fun setMyLocationStyle(style: MyLocationStyle) {
    this.style = style
    locator?.let { locator = null; it.onDestroy(); syncLocator() }
  }

  fun setOnMapLoadedListener(listener: OnMapLoadedListener?) { loadedListener = listener }

  fun setOnMyLocationChangeListener(listener: OnMyLocationChangeListener?) { locationListener = listener }

  fun setOnMapTouchListener(listener: OnMapTouchListener?) { touchListener = listener }

  fun setOnCameraChangeListener(listener: OnCameraChangeListener?) { cameraListener = listener }

  fun setOnMapClickListener(listener: OnMapClickListener?) { clickListener = listener }

  /** Moves at once; the change and finish callbacks follow on the main thread. */
  fun moveCamera(update: CameraUpdate) {
    if (destroyed) return
    val next = update.change(camera)
    camera = CameraPosition(next.target, next.zoom.coerceIn(3f, 20f), next.tilt, next.bearing)
    val position = camera
    main.post {
      cameraListener?.onCameraChange(position)
      cameraListener?.onCameraChangeFinish(position)
    }
  }

  internal fun laidOut(width: Int, height: Int) {
    if (loaded || destroyed || width <= 0 || height <= 0) return
    loaded = true
    main.post { loadedListener?.onMapLoaded() }
  }

  internal fun touch(event: MotionEvent): Boolean {
    if (destroyed) return false
    touchListener?.onTouch(event)
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        downX = event.x; downY = event.y; lastX = event.x; lastY = event.y
        dragging = false
        tracking = true
      }
      // A second finger ends the gesture, so a two-finger pinch or rotate leaves the camera
      // unchanged in this stub, unlike AMap, which zooms and rotates the map with two fingers.
      MotionEvent.ACTION_POINTER_DOWN -> tracking = false
      MotionEvent.ACTION_MOVE -> if (tracking) {
        if (!dragging && hypot(event.x - downX, event.y - downY) > slop) dragging = true
        if (dragging) {
          camera = CameraPosition(pointAt(view.width / 2f + lastX - event.x, view.height / 2f + lastY - event.y), camera.zoom, camera.tilt, camera.bearing)
          cameraListener?.onCameraChange(camera)
        }
        lastX = event.x; lastY = event.y
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        if (dragging) cameraListener?.onCameraChangeFinish(camera)
        else if (tracking && event.actionMasked == MotionEvent.ACTION_UP) clickListener?.onMapClick(pointAt(event.x, event.y))
        dragging = false
        tracking = false
      }
    }
    return true
  }

  /** The coordinate under view pixel (x, y): the camera target is at the view's centre. */
  private fun pointAt(x: Float, y: Float): LatLng {
    // This projection ignores the camera's tilt and bearing, so touches and pans map as on a flat,
    // north-up map in this stub, unlike AMap, which takes a rotated or tilted camera into account.
    val world = 256.0 * density * 2.0.pow(camera.zoom.toDouble())
    val lat = camera.target.latitude.coerceIn(-85.05112878, 85.05112878) * PI / 180
    val cx = (camera.target.longitude + 180.0) / 360.0 * world
    val cy = (0.5 - ln((1 + sin(lat)) / (1 - sin(lat))) / (4 * PI)) * world
    val px = cx + x - view.width / 2.0
    val py = (cy + y - view.height / 2.0).coerceIn(0.0, world)
    return LatLng(atan(sinh(PI - 2 * PI * py / world)) * 180 / PI, px / world * 360.0 - 180.0)
  }

  internal fun resume() {
    resumed = true
    syncLocator()
  }

  internal fun pause() {
    resumed = false
    syncLocator()
  }

  internal fun destroy() {
    destroyed = true
    syncLocator()
    main.removeCallbacksAndMessages(null)
    loadedListener = null
    locationListener = null
    touchListener = null
    cameraListener = null
    clickListener = null
  }

  private fun syncLocator() {
    val wanted = isMyLocationEnabled && resumed && !destroyed
    if (!wanted) {
      locator?.onDestroy()
      locator = null
      return
    }
    if (locator != null) return
    locator = AMapLocationClient(view.context, { MapsInitializer.key }).apply {
      setLocationOption(AMapLocationClientOption().setOnceLocation(style.type <= 1).setNeedAddress(false))
      setLocationListener(::located)
      startLocation()
    }
  }

  private fun located(location: AMapLocation) {
    val centre = location.errorCode == 0 && when (style.type) {
      1 -> !centredOnce
      in 2..5 -> true
      else -> false
    }
    if (centre) {
      centredOnce = true
      moveCamera(CameraUpdateFactory.newLatLng(LatLng(location.latitude, location.longitude)))
    }
    locationListener?.onMyLocationChange(location)
  }
}
