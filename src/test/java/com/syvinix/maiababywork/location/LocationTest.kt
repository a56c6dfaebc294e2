package com.syvinix.maiababywork.location

import com.facebook.react.bridge.ReadableMap
import com.syvinix.maiababywork.host.HostPromise
import com.syvinix.maiababywork.host.JsHost
import com.syvinix.maiababywork.host.locationSteps
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
  private fun args(vararg a: Any) = JSONArray(a.toList())

  private fun fixed(host: JsHost, method: String, id: String, fix: String): HostPromise {
    val promise = host.call("MaiaLocation", method, args(id, "k", true)) as HostPromise
    host.idle()
    locationSteps(host, "location-fix", fix)
    check(host.await { promise.settled != null })
    return promise
  }

  @Test
  fun privacyAndTheRejectionsBeforeLocating() {
    val host = JsHost()
    assertEquals("resolve true", host.settle("MaiaLocation", "acknowledgePrivacy", args(true)).settled)
    assertEquals("CONSENT_REQUIRED", host.settle("MaiaLocation", "acknowledgePrivacy", args(false)).code)
    assertEquals("CONSENT_REQUIRED", host.settle("MaiaLocation", "locate", args("a", "k", false)).code)
    assertEquals("CONFIGURATION", host.settle("MaiaLocation", "locate", args("a", " ", true)).code)
    assertEquals("PERMISSION_DENIED", host.settle("MaiaLocation", "locatePoint", args("a", "k", true)).code)
    // Permission but no provider on: the SDK's error reaches JS as a location failure.
    shadowOf(host.activity.get().application).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION)
    locationSteps(host, "location-providers", "none")
    assertEquals("LOCATION_FAILED", host.settle("MaiaLocation", "locate", args("a", "k", true)).code)
  }

  @Test
  fun oneRequestAtATimeCancelAndReplacement() {
    val host = JsHost()
    shadowOf(host.activity.get().application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
    locationSteps(host, "location-providers", "gps")
    val first = host.call("MaiaLocation", "locate", args("a", "k", true)) as HostPromise
    assertEquals("BUSY", host.settle("MaiaLocation", "locateCoordinates", args("b", "k", true)).code)
    host.call("MaiaLocation", "cancel", args("other"))
    host.call("MaiaLocation", "cancel", args("a"))
    host.idle()
    assertEquals("CANCELLED", first.code)
    // A region request takes the place of a pending coordinates one.
    val coordinates = host.call("MaiaLocation", "locateCoordinates", args("c", "k", true)) as HostPromise
    val region = fixed(host, "locate", "d", "gps 31.228816 121.475164 10")
    assertEquals("CANCELLED", coordinates.code)
    assertEquals("310101", (region.value as ReadableMap).getString("adcode"))
  }
}
