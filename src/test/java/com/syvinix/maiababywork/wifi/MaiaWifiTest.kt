/*
 * Checks the MaiaWifi bridge against Robolectric's WifiManager and ConnectivityManager, which the
 * WifiHost helpers drive: scan results, Wi-Fi state, the AP network appearing or being lost, and
 * internet networks. Every test starts with a Home connection on 5180 and no networks. settle()
 * waits for a method's outcome. start() returns the pending promise after a 10-step idle, so a
 * test can then change the network and await the result. Join attempts can be claimed by id,
 * superseded or cancelled. The joined AP network is then used for binding routes and is released
 * by disconnect.
 */
package com.syvinix.maiababywork.wifi

import android.Manifest
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.syvinix.maiababywork.host.HostPromise
import com.syvinix.maiababywork.host.JsHost
import com.syvinix.maiababywork.host.WifiHost
import com.syvinix.maiababywork.host.toJson
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The MaiaWifi jobs against Robolectric's WifiManager and ConnectivityManager. */
@RunWith(RobolectricTestRunner::class)
class MaiaWifiTest {
  private lateinit var host: JsHost

  @Before
  fun boot() {
    ApNetworkHolder.clear() // the holder is process-wide; an earlier test's app may have left a target
    host = JsHost()
    shadowOf(WifiHost.cm(host)).clearAllNetworks()
    WifiHost.connection(host, JSONObject("""{"ssid":"Home","bssid":"aa:bb:cc:00:00:01","rssi":-48,"frequency":5180}"""))
  }

  private fun grant(vararg permissions: String) =
    shadowOf(host.activity.get().application).grantPermissions(*permissions)

  private fun settle(method: String, vararg args: Any) = host.settle("MaiaWifi", method, JSONArray(args.toList()))

  private fun start(method: String, vararg args: Any) =
    (host.call("MaiaWifi", method, JSONArray(args.toList())) as HostPromise).also { host.idle(10) }

  /**
   * Joins CAM and waits until the join settles, for tests that need an AP network in place.
   */
  private fun joined(): HostPromise {
    grant(Manifest.permission.NEARBY_WIFI_DEVICES)
    val join = start("connectToApWifi", CAM, "12345678")
    WifiHost.apAvailable(host)
    assertTrue(host.await { join.settled != null })
    return join
  }

  @Test
  fun scanGivesTheStrongestEntryPerSsidAndCachedResultsWhenRefused() {
    // The permission check comes before the Wi-Fi state check.
    assertEquals("LOCATION_DENIED", settle("scanWifiList").code)
    grant(Manifest.permission.ACCESS_FINE_LOCATION)
    WifiHost.wifi(host).isWifiEnabled = false
    assertEquals("WIFI_DISABLED", settle("scanWifiList").code)
    WifiHost.wifi(host).isWifiEnabled = true
    WifiHost.scan(host, JSONArray(SCAN))
    val list = settle("scanWifiList").value as ReadableArray
    // Of the two CAM entries, only the -45 one (bssid ...:02) is kept. Home's "[ESS]" gives secure
    // false and NONE. CAM has no frequency in SCAN yet comes out as 2412.
    assertEquals(
      listOf("MAIA-CAM-01 0a:00:00:00:00:02 true -45 2412 WPA2", "Home aa:bb:cc:00:00:01 false -50 5180 NONE"),
      (0 until list.size()).map { line(list.getMap(it)!!) },
    )

    // Refused scan: no broadcast comes; the cached results are read 1.2 s later.
    WifiHost.scan(host, JSONArray())
    shadowOf(WifiHost.wifi(host)).setStartScanSucceeds(false)
    val refused = start("scanWifiList")
    // The cached results change only after the refused scan was started, so the later read sees
    // them.
    WifiHost.scan(host, JSONArray(SCAN))
    host.idle(1_100)
    // After 1 100 the promise is still pending, and it settles by 1 300. The two-entry result
    // shows that the cached read is deduplicated too.
    assertNull(refused.settled)
    host.idle(200)
    assertEquals(2, (refused.value as ReadableArray).size())
  }

  /**
   * Joins the compared fields into one string so that each entry is checked by a single equality.
   */
  private fun line(m: ReadableMap) =
    "${m.getString("SSID")} ${m.getString("BSSID")} ${m.getBoolean("secure")} ${m.getInt("signalStrength")} " +
      "${m.getInt("frequency")} ${m.getString("securityType")}"

  @Test
  fun currentWifiIsTheConnectionOrNoWifi() {
    assertEquals("Home", (settle("getConnectedWifi").value as ReadableMap).getString("SSID"))
    // While connected to Home, the camera's SSID counts as a different network.
    assertEquals("different-network", settle("getDeviceApAssociationState", CAM).value)
    WifiHost.connection(host, null)
    assertEquals("NO_WIFI", settle("getConnectedWifi").code)
  }

  @Test
  fun joinRequestsTheApBySpecifierAndResolvesOnItsNetwork() {
    grant(Manifest.permission.NEARBY_WIFI_DEVICES)
    val first = start("connectToApWifi", CAM, "12345678")
    // The second attempt is claimed under id "a2" before it starts.
    assertEquals(true, settle("claimDeviceApAttempt", "a2", CAM).value)
    val second = start("connectToApWifiAttempt", "a2", CAM, "12345678")
    assertEquals("CANCELLED", first.code) // superseded
    val network = WifiHost.apAvailable(host)
    assertTrue(host.await { second.settled != null })
    assertEquals(true, second.value)
    // The network offered for the join becomes the holder's AP network.
    assertEquals(network, ApNetworkHolder.apNetwork)
    assertEquals(CAM, (settle("getConnectedWifi").value as ReadableMap).getString("SSID"))
    assertEquals("associated", settle("getDeviceApAssociationState", CAM).value)

    WifiHost.apLost(host)
    // Losing the AP emits an event naming the SSID and clears the holder's network.
    assertTrue(host.events.contains("event MaiaWifiDeviceApNetworkLost {\"ssid\":\"$CAM\"}"))
    assertNull(ApNetworkHolder.apNetwork)
  }

  @Test
  fun joinRejectsBadInputCancelledAttemptsAndAnUnavailableAp() {
    // A blank SSID is rejected before any permission check.
    assertEquals("INVALID_SSID", settle("connectToApWifi", " ", "x").code)
    // Without NEARBY_WIFI_DEVICES the code given is LOCATION_DENIED.
    assertEquals("LOCATION_DENIED", settle("connectToApWifi", CAM, "x").code)
    grant(Manifest.permission.NEARBY_WIFI_DEVICES)
    WifiHost.wifi(host).isWifiEnabled = false
    assertEquals("WIFI_DISABLED", settle("connectToApWifi", CAM, "x").code)
    WifiHost.wifi(host).isWifiEnabled = true

    settle("claimDeviceApAttempt", "a3", CAM)
    val cancelled = start("connectToApWifiAttempt", "a3", CAM, "12345678")
    // Cancelling with an id that was never claimed returns false and leaves "a3" running.
    assertEquals(false, settle("cancelDeviceApAttempt", "other").value)
    assertEquals(true, settle("cancelDeviceApAttempt", "a3").value)
    assertEquals("CANCELLED", cancelled.code)

    val failed = start("connectToApWifi", CAM, "12345678")
    WifiHost.apUnavailable(host)
    assertTrue(host.await { failed.settled != null })
    assertEquals("CONNECT_FAILED", failed.code)
    // The rejection's settled text ends with a JSON detail object, which is cut out from the last
    // " {".
    val info = JSONObject(failed.settled!!.substringAfterLast(" {").let { "{$it" })
    assertEquals("SPECIFIER_UNAVAILABLE", info.getString("reason"))
    assertEquals("system-wifi-settings", info.getString("guide"))
  }

  @Test
  fun routesKeepTheApForMediaAndBindInternetOnceANetworkIsThere() {
    grant(Manifest.permission.NEARBY_WIFI_DEVICES)
    joined()
    assertEquals(true, settle("prepareDeviceApNetwork", CAM).value)
    assertEquals(true, settle("bindDeviceApNetwork").value)
    assertEquals(true, settle("bindProcessToDeviceApForLocalMedia").value)
    assertEquals(true, settle("releaseLocalMediaNetworkBinding").value)

    val timedOut = start("bindInternetNetwork")
    host.idle(10_100)
    // After 10 + 10 100 with no internet network, the request rejects.
    assertEquals("NO_INTERNET_NETWORK", timedOut.code)
    val waiting = start("bindInternetNetwork")
    assertNull(waiting.settled)
    // An internet network that appears while a request waits settles it and becomes the process
    // binding.
    val cellular = WifiHost.addInternet(host, "cellular", "")
    assertTrue(host.await { waiting.settled != null })
    assertEquals(true, waiting.value)
    assertEquals(cellular, WifiHost.cm(host).boundNetworkForProcess)
    val diagnostics = JSONObject(toJson(settle("getDeviceApLocalMediaDiagnostics").value))
    // The diagnostics report that the AP came from the specifier, that the internet transport is
    // cellular and that the process is bound.
    assertEquals("specifier cellular true", diagnostics.run { "${getString("apNetworkSource")} ${getString("internetTransport")} ${getBoolean("processBoundToInternet")}" })
    assertEquals(true, settle("releaseProcessNetworkBinding").value)
    assertNull(WifiHost.cm(host).boundNetworkForProcess)
  }

  @Test
  fun disconnectReleasesTheRequestAndReportsTheAssociation() {
    joined()
    WifiHost.apLost(host)
    // Disconnecting after the AP was lost still reports that the request and the association were
    // released, with no system action needed.
    val detail = JSONObject(toJson(settle("disconnectFromApWifiDetailed", CAM).value))
    assertEquals(
      "specifier true different-network true false",
      detail.run {
        "${getString("joinSource")} ${getBoolean("requestReleased")} ${getString("associationState")} " +
          "${getBoolean("wifiAssociationReleased")} ${getBoolean("needsSystemAction")}"
      },
    )
    assertNull(ApNetworkHolder.target)
    // No network request that carries a specifier remains open.
    assertTrue(WifiHost.requests().values.none { it?.networkSpecifier != null })
    // A second disconnect, with nothing joined, still resolves true.
    assertEquals(true, settle("disconnectFromApWifi", CAM).value)
  }

  companion object {
    const val CAM = "MAIA-CAM-01"
    /**
     * Two CAM entries differ only in BSSID and level, which exercises the per-SSID pick. Only Home
     * carries a frequency.
     */
    const val SCAN =
      """[{"ssid":"MAIA-CAM-01","bssid":"0a:00:00:00:00:01","level":-72,"caps":"[WPA2-PSK-CCMP][ESS]"},
      {"ssid":"MAIA-CAM-01","bssid":"0a:00:00:00:00:02","level":-45,"caps":"[WPA2-PSK-CCMP][ESS]"},
      {"ssid":"Home","bssid":"aa:bb:cc:00:00:01","level":-50,"frequency":5180,"caps":"[ESS]"}]"""
  }
}
