/*
 * Tests the MaiaLocation module as JS reaches it through JsHost.call and settle, with arguments of
 * request id, key and consent flag. It covers privacy consent, the rejections that come before any
 * location request, the rule of one request at a time, and the three locate modes resolved from
 * injected fixes. It also checks timeouts measured on the looper clock. fixed() drives one request
 * up to its resolution: it waits until the module has registered with the shadow LocationManager,
 * then feeds a fix through locationSteps.
 */
package com.syvinix.maiababywork.location

import android.location.LocationManager
import com.amap.api.services.core.ServiceSettings
import com.facebook.react.bridge.ReadableMap
import com.syvinix.maiababywork.host.HostPromise
import com.syvinix.maiababywork.host.JsHost
import com.syvinix.maiababywork.host.locatingHost
import com.syvinix.maiababywork.host.locationSteps
import com.syvinix.maiababywork.host.toJson
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
  private fun args(vararg a: Any) = JSONArray(a.toList())

  /**
   * The listener set is snapshotted before the call, so a change in it shows that this request has
   * registered.
   */
  private fun fixed(host: JsHost, method: String, id: String, fix: String): HostPromise {
    val manager = shadowOf(host.activity.get().getSystemService(LocationManager::class.java))
    val listening = manager.requestLocationUpdateListeners.toSet()
    // The arguments are the request id, key "k" and consent true, so only the method and id vary
    // between calls.
    val promise = host.call("MaiaLocation", method, args(id, "k", true)) as HostPromise
    // The fix must follow the request to LocationManager: idle() alone does not run the module's post
    // while a traversal's sync barrier waits for the next frame (as after JsHost()), and the fix is lost.
    check(host.await { manager.requestLocationUpdateListeners.toSet() != listening })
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
    // A key that is only whitespace counts as missing configuration.
    assertEquals("CONFIGURATION", host.settle("MaiaLocation", "locate", args("a", " ", true)).code)
    // No location permission has been granted yet, so the first call that gets past consent and
    // key is denied.
    assertEquals("PERMISSION_DENIED", host.settle("MaiaLocation", "locatePoint", args("a", "k", true)).code)
    // Permission but no provider on: the SDK's error reaches JS as a location failure.
    shadowOf(host.activity.get().application).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION)
    locationSteps(host, "location-providers", "none")
    assertEquals("LOCATION_FAILED", host.settle("MaiaLocation", "locate", args("a", "k", true)).code)
  }

  @Test
  fun oneRequestAtATimeCancelAndReplacement() {
    val host = locatingHost("gps")
    val first = host.call("MaiaLocation", "locate", args("a", "k", true)) as HostPromise
    // While request "a" is pending, a different request with any mode is refused rather than
    // queued.
    assertEquals("BUSY", host.settle("MaiaLocation", "locateCoordinates", args("b", "k", true)).code)
    // A cancel carrying an id that doesn't match leaves request "a" pending; only its own id
    // cancels it, once idle runs the posted work.
    host.call("MaiaLocation", "cancel", args("other"))
    host.call("MaiaLocation", "cancel", args("a"))
    host.idle()
    assertEquals("CANCELLED", first.code)
    // A region request takes the place of a pending coordinates one.
    val coordinates = host.call("MaiaLocation", "locateCoordinates", args("c", "k", true)) as HostPromise
    val region = fixed(host, "locate", "d", "gps 31.228816 121.475164 10")
    assertEquals("CANCELLED", coordinates.code)
    // The fix at 31.228816, 121.475164 resolves to a region whose adcode is 310101.
    assertEquals("310101", (region.value as ReadableMap).getString("adcode"))
  }

  @Test
  fun theThreeModesResolveFromFixes() {
    val host = locatingHost("gps network")
    val region = fixed(host, "locate", "r", "gps 39.901778 116.391508 8")
    assertEquals("""resolve {"province":"北京市","adcode":"110101","city":"北京市","district":"东城区"}""", region.settled)
    // Inside China the WGS-84 fix comes back as GCJ-02 (about 450 m east, 220 m south in Shanghai).
    val point = fixed(host, "locatePoint", "p", "network 31.241595 121.495194 30").value as ReadableMap
    // The network fix 121.495194, 31.241595 comes back shifted by about +0.004446 in longitude and
    // -0.001995 in latitude, checked to within 1e-5 degrees.
    assertEquals(121.49964, point.getDouble("longitude"), 1e-5)
    assertEquals(31.23960, point.getDouble("latitude"), 1e-5)
    // Outside China it stays WGS-84.
    val tokyo = fixed(host, "locateCoordinates", "c", "gps 35.681236 139.767125 12")
    // Accuracy and coordinates pass through unchanged, and coordinateSystem reports wgs84.
    assertEquals("""{"accuracy":12,"coordinateSystem":"wgs84","latitude":35.681236,"longitude":139.767125}""", toJson(tokyo.value))
  }

  @Test
  fun timeOutsOnTheLooperClock() {
    val host = locatingHost("gps")
    val located = host.call("MaiaLocation", "locate", args("t", "k", true)) as HostPromise
    host.settle("MaiaPlace", "acknowledgePrivacy", args(true))
    // A 60-second cloud delay keeps the place search from answering before its own timeout fires.
    ServiceSettings.cloudDelayMs = 60_000
    val searched = host.call("MaiaPlace", "search", args("s", "k", "医院", "")) as HostPromise
    // At 19,999 ms neither promise has settled, and 1 ms later the search rejects with the
    // place-search timeout. The location request times out after a further 5,000 ms, so at 25,000
    // ms.
    host.idle(19_999)
    assertEquals(null, located.settled ?: searched.settled)
    host.idle(1)
    assertEquals("reject PLACE_FAILED 地点查询超时，请重试", searched.settled)
    host.idle(5_000)
    assertEquals("TIMEOUT", located.code)
  }
}
