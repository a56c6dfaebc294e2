/*
 * Exposes DeviceLivePlayerView to React Native as the native component "DeviceLivePlayer". It
 * forwards the sourceUri and paused props to the view and releases the view's player when React
 * drops it. It also registers the view's ready and error events as direct events, so JS receives
 * them under those same names.
 */
package com.syvinix.maiababywork.deviceliveplayer

import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class DeviceLivePlayerManager : SimpleViewManager<DeviceLivePlayerView>() {

  override fun getName(): String = "DeviceLivePlayer"

  override fun createViewInstance(reactContext: ThemedReactContext): DeviceLivePlayerView =
    DeviceLivePlayerView(reactContext)

  override fun onDropViewInstance(view: DeviceLivePlayerView) {
    // Releases the player before the base class finishes dropping the view.
    view.releasePlayer()
    super.onDropViewInstance(view)
  }

  @ReactProp(name = "sourceUri")
  fun setSourceUri(view: DeviceLivePlayerView, uri: String?) {
    view.setSourceUri(uri)
  }

  /**
   * When the prop is absent or removed, React passes false, so playback runs.
   */
  @ReactProp(name = "paused", defaultBoolean = false)
  fun setPaused(view: DeviceLivePlayerView, paused: Boolean) {
    view.setPaused(paused)
  }

  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
    return MapBuilder.builder<String, Any>()
      .put(DeviceLivePlayerView.EVENT_READY, MapBuilder.of("registrationName", DeviceLivePlayerView.EVENT_READY))
      .put(DeviceLivePlayerView.EVENT_ERROR, MapBuilder.of("registrationName", DeviceLivePlayerView.EVENT_ERROR))
      .build()
  }
}
