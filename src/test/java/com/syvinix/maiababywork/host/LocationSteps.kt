package com.syvinix.maiababywork.host

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.robolectric.Shadows.shadowOf

/** A host with fine location granted and these location providers on. */
fun locatingHost(providers: String) = JsHost().also {
  shadowOf(it.activity.get().application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
  locationSteps(it, "location-providers", providers)
}

/**
 * Runner host steps for location fixes and the map's touches; true when [verb] is one of them.
 * - `location-providers gps network` turns location on with exactly the named providers (`none`: all off);
 * - `location-fix <provider> <latitude> <longitude> [accuracy]` a WGS-84 fix from that provider (also its last known);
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
