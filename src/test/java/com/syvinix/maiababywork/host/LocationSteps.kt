@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER") // EventDispatcherProvider is internal to react-android

package com.syvinix.maiababywork.host

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherProvider
import com.facebook.react.uimanager.events.RCTModernEventEmitter
import java.lang.reflect.Proxy
import com.facebook.react.bridge.queue.MessageQueueThreadImpl
import com.facebook.react.bridge.queue.MessageQueueThreadSpec
import org.robolectric.Shadows.shadowOf

/**
 * Runner host steps for location fixes and the map's touches; true when [verb] is one of them.
 * - `location-providers gps network` turns location on with exactly the named providers (`none`: all off);
 * - `location-fix <provider> <latitude> <longitude> [accuracy]` a WGS-84 fix from that provider (also its last known);
 * - `react-queues` gives the host context RN's UI queue thread (UI on the main looper) when it has none, as a
 *   React instance does: a view that adds a lifecycle listener needs them (stop-gap until JsHost does it);
 * - `view-events <tag>` sends view <tag>'s events to JS (stop-gap: UIManagerHelper casts a bridgeless context to
 *   EventDispatcherProvider, which HostContext is not yet);
 * - `map-tap <tag> <x> <y>`, `map-drag <tag> <x1> <y1> <x2> <y2>` real touch events on view <tag> (pixels).
 */
fun locationSteps(host: JsHost, verb: String, rest: String): Boolean {
  val args = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }
  val manager = host.activity.get().getSystemService(Context.LOCATION_SERVICE) as LocationManager
  when (verb) {
    "location-providers" -> {
      shadowOf(manager).setLocationEnabled(args != listOf("none"))
      for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) shadowOf(manager).setProviderEnabled(p, p in args)
    }
    "location-fix" -> shadowOf(manager).simulateLocation(
      Location(args[0]).apply {
        latitude = args[1].toDouble()
        longitude = args[2].toDouble()
        args.getOrNull(3)?.let { accuracy = it.toFloat() }
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
      },
    )
    "react-queues" -> reactQueues(host.context)
    "view-events" -> viewEvents(host, host.activity.get().findViewById(args[0].toInt()))
    "map-tap", "map-drag" -> {
      val view = host.activity.get().findViewById<View>(args[0].toInt())
      val p = args.drop(1).map { it.toFloat() }
      val down = SystemClock.uptimeMillis()
      fun send(action: Int, x: Float, y: Float, at: Long) =
        MotionEvent.obtain(down, down + at, action, x, y, 0).also { view.dispatchTouchEvent(it); it.recycle() }
      send(MotionEvent.ACTION_DOWN, p[0], p[1], 0)
      if (verb == "map-drag") for (i in 1..4) send(MotionEvent.ACTION_MOVE, p[0] + (p[2] - p[0]) * i / 4, p[1] + (p[3] - p[1]) * i / 4, 16L * i)
      send(MotionEvent.ACTION_UP, p.getOrElse(2) { p[0] }, p.getOrElse(3) { p[1] }, 80)
      host.idle()
    }
    else -> return false
  }
  return true
}

/** RN's UI queue thread (the main looper) for [context] unless it has one (see `react-queues`). */
fun reactQueues(context: ReactContext) {
  val ui = ReactContext::class.java.getDeclaredField("mUiMessageQueueThread").apply { isAccessible = true }
  if (ui.get(context) == null) ui.set(context, MessageQueueThreadImpl.create(MessageQueueThreadSpec.mainThreadSpec()) { throw it })
}

/** Points the ThemedReactContext of [view] at a context whose events reach [host] (see `view-events`). */
fun viewEvents(host: JsHost, view: View) {
  ThemedReactContext::class.java.getDeclaredField("reactApplicationContext").apply { isAccessible = true }
    .set(view.context, ViewEvents(host))
}

/** A bridgeless context that dispatches view events as `event view <tag> <name> <payload>`, as HostContext records them. */
class ViewEvents(private val host: JsHost) : BridgeReactContext(host.activity.get().application), EventDispatcherProvider {
  private val emitter =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(RCTModernEventEmitter::class.java)) { _, method, args ->
      if (method.name == "receiveEvent") {
        val tag = args.filterIsInstance<Int>().let { if (it.size > 1) it[1] else it.first() }
        host.record("view $tag ${args.first { it is String }}", args.lastOrNull { it is com.facebook.react.bridge.WritableMap })
      }
      null
    } as RCTModernEventEmitter
  private val dispatcher =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EventDispatcher::class.java)) { _, method, args ->
      if (method.name == "dispatchEvent") (args[0] as Event<*>).dispatchModern(emitter)
      null
    } as EventDispatcher

  override fun getEventDispatcher(): EventDispatcher = dispatcher
  override fun isBridgeless() = true
  override fun hasActiveReactInstance() = true
}
