package com.syvinix.maiababywork.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiSsid
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

/** Runner host steps for Wi-Fi scan results, connection, networks; true when [verb] is one of them. */
fun wifiSteps(host: JsHost, verb: String, rest: String): Boolean =
  when (verb) {
    // wifi-enabled true|false
    "wifi-enabled" -> { WifiHost.wifi(host).isWifiEnabled = rest.toBoolean(); true }
    // wifi-scan [{"ssid","bssid","level","frequency","caps"}...]: what the next scan finds
    "wifi-scan" -> { WifiHost.scan(host, JSONArray(rest.ifEmpty { "[]" })); true }
    // wifi-scan-refused: startScan is refused (throttled); the cached results stay
    "wifi-scan-refused" -> { shadowOf(WifiHost.wifi(host)).setStartScanSucceeds(false); true }
    // wifi-connection {"ssid","bssid","rssi","frequency"} | none: WifiManager's connection info
    "wifi-connection" -> { WifiHost.connection(host, if (rest == "none") null else JSONObject(rest)); true }
    // networks-clear: drops every network (the shadow starts with a default Wi-Fi and mobile one)
    "networks-clear" -> { shadowOf(WifiHost.cm(host)).clearAllNetworks(); true }
    // network-add cellular|wifi [ssid]: a validated internet network comes up
    "network-add" -> { println("network ${WifiHost.addInternet(host, rest.substringBefore(' '), rest.substringAfter(' ', ""))}"); true }
    // ap-available: a network matching the pending SSID/passphrase request comes up
    "ap-available" -> { println("network ${WifiHost.apAvailable(host)}"); true }
    // ap-unavailable: the pending SSID/passphrase request finds no network
    "ap-unavailable" -> { WifiHost.apUnavailable(host); true }
    // ap-lost: the access-point network goes away
    "ap-lost" -> { WifiHost.apLost(host); true }
    else -> false
  }

/** The phone's Wi-Fi and networks under Robolectric, for the steps above and the tests. */
object WifiHost {
  private var nextNetId = 100
  /** The networks up for an SSID/passphrase request (made by [apAvailable]). */
  fun apNetworks(host: JsHost) =
    cm(host).allNetworks.filter { cm(host).getNetworkCapabilities(it)?.networkSpecifier is WifiNetworkSpecifier }

  fun wifi(host: JsHost) = host.context.getSystemService(Context.WIFI_SERVICE) as WifiManager

  fun cm(host: JsHost) = host.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  fun scan(host: JsHost, entries: JSONArray) {
    val results = (0 until entries.length()).map { entries.getJSONObject(it) }.map {
      ShadowScanResult.newInstance(
        it.getString("ssid"), it.optString("bssid"), it.optString("caps", "[ESS]"),
        it.optInt("level", -60), it.optInt("frequency", 2412),
      ).apply { wifiSsid = WifiSsid.fromUtf8Text(it.getString("ssid")) }
    }
    shadowOf(wifi(host)).setScanResults(results)
  }

  fun connection(host: JsHost, json: JSONObject?) {
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).apply {
      setSSID(json?.getString("ssid") ?: "<unknown ssid>")
      setBSSID(json?.optString("bssid") ?: "02:00:00:00:00:00")
      setRssi(json?.optInt("rssi", -50) ?: -127)
      setFrequency(json?.optInt("frequency", 2412) ?: -1)
      setNetworkId(if (json == null) -1 else json.optInt("networkId", 1))
    }
    shadowOf(wifi(host)).setConnectionInfo(info)
  }

  /** Each registered callback with its request, as the shadow holds them. */
  fun requests(): Map<ConnectivityManager.NetworkCallback, NetworkRequest?> {
    val field = ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks").apply { isAccessible = true }
    return (field.get(null) as Map<*, *>).entries.associate { (callback, registration) ->
      val request = registration!!.javaClass.getDeclaredField("request").apply { isAccessible = true }
      callback as ConnectivityManager.NetworkCallback to request.get(registration) as NetworkRequest?
    }
  }

  private fun specifierRequest(host: JsHost) =
    // The module posts its request to the main looper: give it a moment to be made.
    requests().also { host.await(5_000) { requests().values.any { it?.networkSpecifier is WifiNetworkSpecifier } } }
      .let { requests() }.entries.lastOrNull { it.value?.networkSpecifier is WifiNetworkSpecifier }
      ?: error("no pending SSID/passphrase network request among ${requests().values}")

  /** Capabilities every network up on a phone carries (a request asks for NOT_VCN_MANAGED by default). */
  private fun NetworkCapabilities.Builder.up() =
    addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
      .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
      .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)

  private fun bringUp(host: JsHost, type: Int, caps: NetworkCapabilities): Network {
    val network = ShadowNetwork.newInstance(nextNetId++)
    val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true)
    shadowOf(cm(host)).addNetwork(network, info)
    shadowOf(cm(host)).setNetworkCapabilities(network, caps)
    return network
  }

  /** The link to [ssid]: its strongest access point in the scan results, if scanned. */
  private fun wifiInfo(host: JsHost, ssid: String) = ShadowWifiInfo.newInstance().also { info ->
    val ap = runCatching { wifi(host).scanResults }.getOrNull().orEmpty().filter { it.SSID == ssid }.maxByOrNull { it.level }
    shadowOf(info).apply {
      setSSID(ssid)
      setBSSID(ap?.BSSID ?: "02:00:00:00:00:00")
      setRssi(ap?.level ?: -55)
      setFrequency(ap?.frequency ?: 2412)
    }
  }

  fun apAvailable(host: JsHost): Network {
    val specifier = specifierRequest(host).value!!.networkSpecifier as WifiNetworkSpecifier
    val caps = NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
      .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
      .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
      .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
      .up()
      .setNetworkSpecifier(specifier)
      .setTransportInfo(wifiInfo(host, specifier.ssidPatternMatcher.path))
      .build()
    return bringUp(host, ConnectivityManager.TYPE_WIFI, caps)
  }

  fun apUnavailable(host: JsHost) {
    val callback = specifierRequest(host).key
    host.context.mainExecutor.execute { callback.onUnavailable() }
  }

  fun apLost(host: JsHost) {
    for (network in apNetworks(host)) {
      // Capabilities that match no request: each callback holding the network gets onLost.
      shadowOf(cm(host)).setNetworkCapabilities(network, NetworkCapabilities.Builder.withoutDefaultCapabilities().build())
      host.idle(10)
      shadowOf(cm(host)).setNetworkCapabilities(network, null)
      shadowOf(cm(host)).removeNetwork(network)
    }
  }

  fun addInternet(host: JsHost, kind: String, ssid: String): Network {
    val wifi = kind == "wifi"
    val caps = NetworkCapabilities.Builder()
      .addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
      .up()
      .apply { if (wifi) setTransportInfo(wifiInfo(host, ssid.ifEmpty { "Home" })) }
      .build()
    return bringUp(host, if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE, caps)
  }
}
