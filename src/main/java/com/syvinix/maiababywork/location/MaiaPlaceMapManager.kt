/*
 * Backs the MaiaPlaceMap React Native component. The apiKey and coordinate props are forwarded to
 * the view, native map events are mapped to onMap… callback props, and the view is disposed when
 * React Native drops it.
 */
package com.syvinix.maiababywork.location

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class MaiaPlaceMapManager : SimpleViewManager<MaiaPlaceMapView>() {
  override fun getName() = "MaiaPlaceMap"

  override fun createViewInstance(context: ThemedReactContext) = MaiaPlaceMapView(context)

  /**
   * A null key is passed to configure as is.
   */
  @ReactProp(name = "apiKey")
  fun setApiKey(view: MaiaPlaceMapView, key: String?) = view.configure(key)

  @ReactProp(name = "coordinate")
  fun setCoordinate(view: MaiaPlaceMapView, point: ReadableMap?) = view.setPoint(point)

  /**
   * Each top-prefixed name is the event the view dispatches, and registrationName is the JS prop
   * that receives it as a direct, non-bubbling event.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> = mutableMapOf(
    "topMapUserLocation" to mapOf("registrationName" to "onMapUserLocation"),
    "topMapMoveStart" to mapOf("registrationName" to "onMapMoveStart"),
    "topMapIdle" to mapOf("registrationName" to "onMapIdle"),
    "topMapError" to mapOf("registrationName" to "onMapError"),
    "topMapLoaded" to mapOf("registrationName" to "onMapLoaded"),
  )

  override fun onDropViewInstance(view: MaiaPlaceMapView) {
    // dispose runs before the base class finishes dropping the view.
    view.dispose()
    super.onDropViewInstance(view)
  }
}
