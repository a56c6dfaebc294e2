/*
 * Handles the system callbacks for one specifier-based request of a device hotspot. Each callback
 * posts to the module's main handler. It acts only if this object is still the module's
 * apNetworkCallback and its attempt id is current. Any SSID reserved in ApNetworkHolder must also
 * match. onAvailable publishes the network, caches and keeps alive cellular, and binds internet
 * before resolving the connect promise. onUnavailable passes control to the module's specifier
 * failure handling. onLost clears only matching network state.
 */
package com.syvinix.maiababywork.wifi

import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager

/**
 * `setNetworkSpecifier + requestNetwork` 的 onAvailable / onUnavailable / onLost 三个
 * 回调各自 post 到主线程，保持 callback 与 promise/状态清理一致。
 */
internal class SpecifierNetworkCallback(
  private val module: MaiaWifiModule,
  private val connectionId: Long,
  private val ssid: String,
  private val wifiManager: WifiManager,
  private val password: String,
  private val bssid: String?
) : ConnectivityManager.NetworkCallback() {

  override fun onAvailable(network: Network) {
    module.mainHandler.post {
      // Drops callbacks from a replaced request or an older attempt that arrive after a new
      // attempt has started.
      if (module.apNetworkCallback !== this || !module.connectionAttempt.isCurrent(connectionId)) {
        return@post
      }
      val reservedSsid = ApNetworkHolder.operation?.ssid
      if (reservedSsid != null && reservedSsid != ssid) return@post
      try {
        module.apNetwork = network
        ApNetworkHolder.publish(connectionId, ssid, network, "specifier")
        module.requestedApSsid = ssid
        // 连上设备热点后缓存蜂窝网络句柄
        module.ensureConnectivityManager()
        module.cacheCellularNetwork()
        module.requestCellularKeepalive()
        // 先绑定可上网的网络，再 resolve Promise
        module.bindInternetNetworkIfNeeded()
        module.resolveConnectPromise()
      } catch (e: Exception) {
        module.failConnectPromise("CONNECT_FAILED", e.message ?: "无法连接设备热点")
      }
    }
  }

  override fun onUnavailable() {
    module.mainHandler.post {
      if (module.apNetworkCallback !== this || !module.connectionAttempt.isCurrent(connectionId)) {
        return@post
      }
      val reservedSsid = ApNetworkHolder.operation?.ssid
      if (reservedSsid != null && reservedSsid != ssid) return@post
      module.handleSpecifierFailure(
        wifiManager, ssid, password, bssid,
        module.classifySpecifierUnavailable()
      )
    }
  }

  override fun onLost(network: Network) {
    // 只清理当前连接尝试自己的网络状态。
    module.mainHandler.post {
      if (module.apNetworkCallback !== this || !module.connectionAttempt.isCurrent(connectionId)) {
        return@post
      }
      val reservedSsid = ApNetworkHolder.operation?.ssid
      if (reservedSsid != null && reservedSsid != ssid) return@post
      // Checked before clearing, so the event is emitted if either holder still pointed at this
      // network.
      val shouldEmit = module.apNetwork == network || ApNetworkHolder.apNetwork == network
      if (module.apNetwork == network) module.apNetwork = null
      if (ApNetworkHolder.apNetwork == network) ApNetworkHolder.clearNetwork(network)
      if (shouldEmit) {
        module.requestedApSsid = null
        module.emitDeviceApNetworkLost(ssid)
      }
    }
  }
}
