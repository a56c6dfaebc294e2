/*
 * Checks a WebSocket bridge that may open sockets only over the access-point network that MaiaWifi
 * joined. Sockets are opened against a local DeviceWebSocketServer. Outcomes come back as host
 * event lines of the form "event Name {json}", which event() waits for verbatim. Each test clears
 * the process-wide ApNetworkHolder and the shadow ConnectivityManager's networks before building a
 * fresh JsHost, so no AP network survives from an earlier test. joinAp() grants the permission,
 * starts the join, offers the AP network and waits until the join settles.
 */
package com.syvinix.maiababywork.wifi

import android.Manifest
import camera.DeviceWebSocketServer
import com.syvinix.maiababywork.host.HostPromise
import com.syvinix.maiababywork.host.JsHost
import com.syvinix.maiababywork.host.WifiHost
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** DeviceApWebSocket against the camera endpoint stand-in, through the AP network MaiaWifi joined. */
@RunWith(RobolectricTestRunner::class)
class DeviceApWebSocketTest {
  private lateinit var host: JsHost
  /**
   * A new server is made for each test instance and closed in stop().
   */
  private val server = DeviceWebSocketServer()

  @Before
  fun boot() {
    ApNetworkHolder.clear()
    host = JsHost()
    shadowOf(WifiHost.cm(host)).clearAllNetworks()
  }

  @After
  fun stop() = server.close()

  private fun ws(method: String, vararg args: Any) = host.call("DeviceApWebSocket", method, JSONArray(args.toList()))

  /**
   * The awaited line doubles as the failure message, so a failing test names the missing event.
   */
  private fun event(line: String) = assertTrue(line, host.await { host.events.contains("event $line") })

  private fun joinAp(): android.net.Network {
    shadowOf(host.activity.get().application).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
    val join = host.call("MaiaWifi", "connectToApWifi", JSONArray(listOf("MAIA-CAM-01", "12345678"))) as HostPromise
    // Lets the join get under way before apAvailable offers the AP network.
    host.idle(10)
    val network = WifiHost.apAvailable(host)
    assertTrue(host.await { join.settled != null })
    return network
  }

  @Test
  fun connectOpensThroughTheApNetworkOnlyAndMessagesComeBack() {
    ws("connect", "s0", server.url)
    // With no AP joined, connect emits an error event rather than opening over another network.
    event("DeviceApWsError {\"socketId\":\"s0\",\"message\":\"AP_NETWORK_UNAVAILABLE\"}")
    val network = joinAp()
    ws("connect", "s1", server.url)
    event("DeviceApWsOpen {\"socketId\":\"s1\"}")
    // One socket bound through the AP Network shows that the connection went over it.
    assertEquals(1, shadowOf(network).boundSocketCount())
    ws("send", "s1", "{\"cmd\":\"status\"}")
    // The server echoes the frame, and the echoed text arrives JSON-escaped in "data".
    event("DeviceApWsMessage {\"socketId\":\"s1\",\"data\":\"{\\\"cmd\\\":\\\"status\\\"}\"}")
  }

  @Test
  fun sendBinaryResolvesForAnOpenSocketOnly() {
    // An unknown socket id rejects before any AP is joined.
    assertEquals("SOCKET_NOT_FOUND", host.settle("DeviceApWebSocket", "sendBinary", JSONArray(listOf("s1", "AAECAw=="))).code)
    joinAp()
    ws("connect", "s1", server.url)
    event("DeviceApWsOpen {\"socketId\":\"s1\"}")
    assertEquals(true, host.settle("DeviceApWebSocket", "sendBinary", JSONArray(listOf("s1", "AAECAw=="))).value)
    // The server logs each binary frame it receives in hex.
    assertTrue(host.await { server.received.contains("binary 00010203") })
  }

  @Test
  fun closesByTheAppTheDeviceAndTheLossOfTheApNetworkAreReported() {
    joinAp()
    ws("connect", "s1", server.url)
    event("DeviceApWsOpen {\"socketId\":\"s1\"}")
    ws("close", "s1")
    // Only the prefix is checked for a close the app asked for; its reason and code are not
    // asserted.
    assertTrue(host.await { host.events.any { it.startsWith("event DeviceApWsClose {\"socketId\":\"s1\"") } })

    ws("connect", "s2", server.url)
    event("DeviceApWsOpen {\"socketId\":\"s2\"}")
    server.closeConnections(1001, "going away")
    // For a close from the device, its reason and code are passed through, with reason ahead of
    // code in the JSON.
    event("DeviceApWsClose {\"socketId\":\"s2\",\"reason\":\"going away\",\"code\":1001}")

    ws("connect", "s3", server.url)
    event("DeviceApWsOpen {\"socketId\":\"s3\"}")
    WifiHost.apLost(host)
    // Losing the AP network closes its sockets and forgets them, so the id then gives
    // SOCKET_NOT_FOUND.
    assertTrue(host.await { host.events.any { it.startsWith("event DeviceApWsClose {\"socketId\":\"s3\"") } })
    assertEquals("SOCKET_NOT_FOUND", host.settle("DeviceApWebSocket", "sendBinary", JSONArray(listOf("s3", "AAE="))).code)
  }
}
