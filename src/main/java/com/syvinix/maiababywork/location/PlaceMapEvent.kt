/*
 * Returns the caller-chosen event name and payload, unchanged, for one view on one surface to
 * React's event dispatcher.
 */
package com.syvinix.maiababywork.location

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/**
 * 以给定名称向 JS 派发携带数据的事件。
 */
internal class PlaceMapEvent(
  surfaceId: Int,
  viewTag: Int,
  private val name: String,
  private val data: WritableMap,
) : Event<PlaceMapEvent>(surfaceId, viewTag) {
  override fun getEventName(): String = name
  override fun getEventData(): WritableMap = data
}
