/*
 * Bridges Android Wi-Fi control to React Native: it scans for access points, joins a device's own
 * access point and keeps track of that AP network, while keeping a separate internet route
 * available. On Android 10 and later a join goes through a WifiNetworkSpecifier request. Older
 * releases add a WifiConfiguration and then poll for association, and they remember the previous
 * network so it can be restored. The resolved AP network is shared through ApNetworkHolder, a
 * cellular keepalive request and an internet watch can bind the process to an internet network,
 * and an attempt id from connectionAttempt lets stale callbacks and polls detect that they have
 * been superseded. Most entry points post onto the main looper, so module fields are read and
 * written on that one thread. Teardown always ends in clearNetworkBindings, which releases
 * requests, callbacks, the owned process binding and the holder state in a fixed order.
 */
package com.syvinix.maiababywork.wifi

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Display

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.util.concurrent.ConcurrentHashMap

/**
 * The deprecated WifiManager and WifiConfiguration calls used here (connectionInfo,
 * configuredNetworks, addNetwork, enableNetwork, allNetworks) serve the pre-Android-10 paths and
 * the diagnostics, so deprecation warnings are silenced for the whole class.
 */
@Suppress("DEPRECATION")
class MaiaWifiModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Pairs a resolved AP network with the label of how it was found. The label is the holder
   * route's source (for example "observed" when ensureApNetworkForSsid published it), or "none"
   * when there is no target or nothing resolved.
   */
  private data class ApNetworkResolution(val network: Network?, val source: String)

  /**
   * Result of a teardown. requestReleased comes from unregisterApNetworkCallback and
   * internetBindingReleased from releaseOwnedInternetBinding. disconnectFromApWifi reports only
   * the first value, while the detailed variant reports both and also asks for system action when
   * the request was not released.
   */
  private data class NetworkReleaseReceipt(
    val requestReleased: Boolean,
    val internetBindingReleased: Boolean,
  )

  /**
   * Only one scan is in flight at a time. scanWifiList clears any earlier receiver, promise and
   * timeout before storing the new ones, and deliverScanResults returns early once scanPromise is
   * null, so whichever trigger fires second does nothing.
   */
  private var scanReceiver: BroadcastReceiver? = null
  private var scanPromise: Promise? = null
  /**
   * Bridge methods and ConnectivityManager callbacks post their work here. This keeps the plain
   * (non-synchronized) fields below on the main looper and gives timeouts and polls one queue.
   */
  internal val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Holds the current attempt id. Callbacks and delayed polls capture that id and compare it on
   * every run, and invalidate() (called by cancelPendingConnect and failConnectPromise) makes the
   * captured ids stale.
   */
  internal val connectionAttempt = DeviceApConnectionAttempt()
  /**
   * The connect promise is settled once: by resolveConnectPromise, failConnectPromise,
   * cancelPendingConnect or ensureApNetworkForSsid. Each of these nulls the field afterwards, so a
   * later settle is a no-op.
   */
  private var connectPromise: Promise? = null
  private var connectivityManager: ConnectivityManager? = null
  /**
   * The module's own view of the AP network. Several readers fall back to
   * ApNetworkHolder.apNetwork when this is null, and both copies are cleared together when the
   * network is lost.
   */
  internal var apNetwork: Network? = null
  /**
   * Holds either the specifier request callback or the watch from watchResolvedApNetwork, never
   * both at once. Its being non-null is also read as a sign that a specifier request is live, in
   * associationState, ensureApNetworkForSsid and disconnectFromApWifiDetailed.
   */
  internal var apNetworkCallback: ConnectivityManager.NetworkCallback? = null
  /**
   * Set only while a cellular requestNetwork is registered. Its identity is compared inside the
   * callback's posted work, so an update from a request that has been replaced is ignored.
   */
  private var cellularKeepaliveCallback: ConnectivityManager.NetworkCallback? = null
  /**
   * The first cellular network with internet capability, mirrored into
   * ApNetworkHolder.cellularNetwork. It is set to null when that network is lost or when the
   * bindings are cleared.
   */
  private var cellularNetwork: Network? = null
  /**
   * Identifies whose internet wait is in progress: the holder's target together with its current
   * operation claim.
   */
  private data class InternetRouteOwner(
    val target: DeviceApNetworkTarget,
    val operation: DeviceApOperationClaim?,
  )

  /**
   * Shared wait used by bindInternetNetwork, which gives up after INTERNET_ROUTE_WAIT_TIMEOUT_MS
   * (10 s). scheduleTimeout posts the action on mainHandler and returns a lambda that removes that
   * same Runnable. The semicolon after postDelayed stops Kotlin from reading the following lambda
   * as a trailing argument.
   */
  private val internetRouteReadiness = InternetRouteReadiness<InternetRouteOwner>(
    timeoutMs = INTERNET_ROUTE_WAIT_TIMEOUT_MS,
    currentOwner = {
      ApNetworkHolder.target?.let { target ->
        val operation = ApNetworkHolder.operation
        // No owner is reported when the holder's operation names another SSID than its target; for
        // example, target "DEV-A" with operation "DEV-B" yields null.
        if (operation != null && operation.ssid != target.ssid) null
        else InternetRouteOwner(target, operation)
      }
    },
    tryBind = InternetBindTrigger(this),
    requestNetwork = CellularKeepaliveTrigger(this),
    scheduleTimeout = { delayMs, action ->
      val task = Runnable { action() }
      mainHandler.postDelayed(task, delayMs);
      { mainHandler.removeCallbacks(task) }
    },
  )
  /**
   * The holder calls this lambda when ownership changes, and readiness is told about it on the
   * main looper. The stored value is the unregister function, which invalidate calls first.
   */
  private val removeInternetOwnershipObserver = ApNetworkHolder.observeOwnership {
    mainHandler.post { internetRouteReadiness.onOwnerChanged() }
  }
  /**
   * Set just before the specifier request so classifySpecifierUnavailable can measure elapsed
   * time. It is reset to 0 at the start of each connect.
   */
  private var specifierStartedAtMs = 0L
  /**
   * The failure detail from the last specifier attempt. It is logged and reported as
   * "specifierFailure" in the reject userInfo, and cleared at the start of each connect.
   */
  private var specifierFailure: String? = null
  /**
   * Text from DeviceApJoinPolicy.describe, recorded when a specifier request fails. It is reported
   * as "joinPolicy" in the reject userInfo.
   */
  private var joinPolicyDescription: String? = null
  /**
   * getConnectedWifi reads this before the per-network SSID cache. Teardown in
   * clearNetworkBindings and ensureApNetworkForSsid sets it back to null.
   */
  internal var requestedApSsid: String? = null
  /**
   * Filled by the Android 12+ SSID watch callback, which writes directly from the
   * ConnectivityManager thread without posting, hence a concurrent map. It is read on the main
   * looper.
   */
  private val wifiSsidByNetwork = ConcurrentHashMap<Network, String>()
  private var ssidWatchCallback: ConnectivityManager.NetworkCallback? = null

  // 仅用于 Android 10 以下 legacy 路径：原 WiFi SSID / netId，用于还原原网络。
  private var previousWifiSsid: String? = null
  /**
   * -1 means no network was captured. kickCurrentSta, restorePreviousWifi and
   * keepPreviousWifiEnabled all return early when the value is below zero.
   */
  private var previousWifiNetworkId: Int = -1
  /**
   * Set only after kickCurrentSta disables the captured network. failConnectPromise then
   * re-enables that network, and clearPreviousWifi resets the flag.
   */
  private var kickedHomeSta: Boolean = false

  /**
   * Reported by the diagnostics map and released by releaseDeviceLiveMulticastLock, which also
   * drops the reference.
   */
  private var deviceLiveMulticastLock: WifiManager.MulticastLock? = null

  /**
   * React Native exposes this module to JavaScript under the returned name.
   */
  override fun getName(): String = "MaiaWifi"

  /**
   * Results can arrive three ways: the broadcast receiver, a retry after 1200 ms when startScan is
   * refused, or the 10 s timeout. Each path ends in deliverScanResults, which resolves with
   * whatever scanResults the system holds and then removes the receiver and the timeout.
   */
  @ReactMethod
  fun scanWifiList(promise: Promise) {
    mainHandler.post {
      try {
        if (!hasWifiScanPermission()) {
          promise.reject("LOCATION_DENIED", "需要精确定位权限才能扫描 WiFi")
          return@post
        }
        val wifiManager = reactApplicationContext.applicationContext
          .getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (!wifiManager.isWifiEnabled) {
          promise.reject("WIFI_DISABLED", "wifi not turned on")
          return@post
        }

        // Earlier listener state is dropped first, so an old receiver or timeout cannot deliver
        // into the new promise.
        cleanupScanListener()
        scanPromise = promise
        scanReceiver = WifiScanResultsReceiver(this, wifiManager)

        val intentFilter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        // The flag-taking overload of registerReceiver exists from API 33. RECEIVER_NOT_EXPORTED
        // keeps the receiver from being reachable by other apps while still receiving this system
        // broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          reactApplicationContext.registerReceiver(
            scanReceiver,
            intentFilter,
            Context.RECEIVER_NOT_EXPORTED,
          )
        } else {
          reactApplicationContext.registerReceiver(scanReceiver, intentFilter)
        }

        // startScan returns false when the system refuses or throttles the scan. Cached results
        // are still delivered after 1200 ms, but only if this promise is still the pending one,
        // which the identity check confirms.
        val started = wifiManager.startScan()
        if (!started) {
          mainHandler.postDelayed({ if (scanPromise === promise) deliverScanResults(wifiManager) }, 1200)
        }

        // Upper bound on waiting for the broadcast. If the broadcast delivers first,
        // cleanupScanListener removes this runnable.
        scanTimeoutRunnable = Runnable { deliverScanResults(wifiManager) }.also {
          mainHandler.postDelayed(it, SCAN_WAIT_TIMEOUT_MS)
        }
      } catch (exception: Exception) {
        cleanupScanListener()
        promise.reject("SCAN_FAILED", exception.message, exception)
      }
    }
  }

  /**
   * Runs on the calling thread rather than posting. The SSID is chosen in order: requestedApSsid,
   * then the cached SSID of the resolved AP network, then the preferred WifiInfo SSID. A blank or
   * "<unknown ssid>" result rejects with NO_WIFI. BSSID, signal and frequency come from the
   * preferred WifiInfo, with empty or zero defaults when it is null, while "secure" and
   * "securityType" are fixed values.
   */
  @ReactMethod
  fun getConnectedWifi(promise: Promise) {
    try {
      val info = resolvePreferredWifiInfo(
        reactApplicationContext.applicationContext
          .getSystemService(Context.WIFI_SERVICE) as WifiManager,
      )
      // ApNetworkResolver.resolve is only used to decide whether the AP-side SSID sources are
      // consulted at all.
      val network = ApNetworkResolver.resolve(reactApplicationContext)
      val boundSsid = if (network != null) requestedApSsid ?: wifiSsidByNetwork[network] else null
      val ssid = boundSsid ?: normalizeSsid(info?.ssid)
      if (ssid.isBlank() || isUnknownSsid(ssid)) {
        promise.reject("NO_WIFI", "not connected to wifi")
        return
      }
      promise.resolve(Arguments.createMap().apply {
        putString("SSID", ssid)
        putString("BSSID", info?.bssid ?: "")
        putBoolean("secure", true)
        putInt("signalStrength", info?.rssi ?: 0)
        putInt("frequency", info?.frequency ?: 0)
        putString("securityType", "UNKNOWN")
      })
    } catch (exception: Exception) {
      promise.reject("GET_CONNECTED_WIFI_FAILED", exception.message, exception)
    }
  }

  /**
   * Entry point without an attempt id; connectionAttempt.claim receives null and the holder is not
   * claimed.
   */
  @ReactMethod
  fun connectToApWifi(ssid: String, password: String, promise: Promise) {
    connectToApWifiInternal(null, ssid, password, promise)
  }

  @ReactMethod
  fun connectToApWifiAttempt(attemptId: String, ssid: String, password: String, promise: Promise) {
    connectToApWifiInternal(attemptId, ssid, password, promise)
  }

  /**
   * Registers ownership of an attempt for an SSID without touching any network. A blank attempt id
   * or an SSID that normalizes to blank resolves false.
   */
  @ReactMethod
  fun claimDeviceApAttempt(attemptId: String, ssid: String, promise: Promise) {
    mainHandler.post {
      val target = normalizeSsid(ssid)
      if (attemptId.isBlank() || target.isBlank()) {
        promise.resolve(false)
        return@post
      }
      connectionAttempt.claim(attemptId)
      ApNetworkHolder.claim(attemptId, target)
      promise.resolve(true)
    }
  }

  /**
   * Only the owning attempt may cancel. For any other id this resolves false and leaves the
   * pending connect and all bindings alone.
   */
  @ReactMethod
  fun cancelDeviceApAttempt(attemptId: String, promise: Promise) {
    mainHandler.post {
      if (!connectionAttempt.isOwnedBy(attemptId)) {
        promise.resolve(false)
        return@post
      }
      cancelPendingConnect()
      promise.resolve(true)
    }
  }

  /**
   * Checks run in order: SSID, permission, Wi-Fi enabled. After that the existing route is reused
   * when possible; otherwise the previous attempt is torn down, a new one is started, and the join
   * takes either the specifier path or the legacy path. Every outcome settles the promise exactly
   * once, either here or later through connectPromise.
   */
  private fun connectToApWifiInternal(
    attemptId: String?,
    ssid: String,
    password: String,
    promise: Promise,
  ) {
    mainHandler.post {
      val target = normalizeSsid(ssid)
      // normalizeSsid strips whitespace and one pair of quotes, so an input of "\"\"" also ends up
      // empty and is rejected.
      if (target.isEmpty()) {
        promise.reject("INVALID_SSID", "invalid ssid")
        return@post
      }
      if (!hasWifiConnectionPermissions()) {
        promise.reject("LOCATION_DENIED", "需要附近设备权限才能连接设备热点")
        return@post
      }

      val wifiManager = reactApplicationContext.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager
      if (!wifiManager.isWifiEnabled) {
        promise.reject("WIFI_DISABLED", "wifi not turned on")
        return@post
      }

      // When the holder's route already targets this SSID and still resolves, the join is skipped.
      // Only ownership is claimed, and nothing is torn down.
      if (ApNetworkHolder.route?.target?.ssid == target) {
        if (ApNetworkResolver.resolve(reactApplicationContext) != null) {
          connectionAttempt.claim(attemptId)
          if (attemptId != null) ApNetworkHolder.claim(attemptId, target)
          promise.resolve(true)
          return@post
        }
      }
      // cancelPendingConnect invalidates the attempt and clears ApNetworkHolder, so it has to run
      // before the new claim and begin. Otherwise it would wipe out the attempt that was just
      // started. It also rejects any previous connect promise with CANCELLED.
      cancelPendingConnect()
      connectionAttempt.claim(attemptId)
      connectPromise = promise
      ApNetworkHolder.begin(connectionAttempt.current, target)
      if (attemptId != null) ApNetworkHolder.claim(attemptId, target)
      // Per-attempt diagnostics are reset so a failure report never carries data from an earlier
      // attempt.
      specifierStartedAtMs = 0L
      specifierFailure = null
      joinPolicyDescription = null

      try {
        ensureConnectivityManager()
        ensureSsidWatch()
        // The phone may already be associated with the target, for instance after a manual join in
        // settings. In that case the observed network is adopted, cellular is kept alive, an
        // internet route is arranged and the watch is set up, all without a join request.
        // isAssociatedWithTargetSsid is evaluated first and short-circuits the adoption.
        if (isAssociatedWithTargetSsid(wifiManager, target) &&
          ensureApNetworkForSsid(wifiManager, target)
        ) {
          requestCellularKeepalive()
          bindInternetNetworkIfNeeded()
          watchResolvedApNetwork(target)
          resolveConnectPromise()
          return@post
        }

        // The home network is captured before joining, because once the phone associates with the
        // AP, connectionInfo would report the AP instead.
        capturePreviousWifi(wifiManager, target)
        kickedHomeSta = false
        requestCellularKeepalive()
        // On Android 10+ the specifier callback settles the promise. Below that, addNetwork is
        // followed by polling waitForSsidConnection from attempt 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          startDeviceApJoin(wifiManager, target, password, null)
        } else {
          if (connectWithLegacyWifiConfiguration(wifiManager, target, password, null)) {
            waitForSsidConnection(wifiManager, target, password, 0)
          } else {
            failConnectPromise("CONNECT_FAILED", "无法连接设备热点")
          }
        }
      } catch (exception: Exception) {
        // Failures thrown during setup go through failConnectPromise, which also clears bindings.
        // A null exception message falls back to the generic text.
        failConnectPromise("CONNECT_FAILED", exception.message ?: "无法连接设备热点")
      }
    }
  }

  private fun isGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(reactApplicationContext, permission) ==
      PackageManager.PERMISSION_GRANTED

  private fun hasWifiScanPermission(): Boolean =
    isGranted(Manifest.permission.ACCESS_FINE_LOCATION)

  /**
   * Connecting needs NEARBY_WIFI_DEVICES on Android 13+, and fine location below that, the same
   * permission scanning requires.
   */
  private fun hasWifiConnectionPermissions(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      isGranted(Manifest.permission.NEARBY_WIFI_DEVICES)
    } else {
      hasWifiScanPermission()
    }

  /**
   * Forwards its arguments unchanged to connectWithNetworkSpecifier.
   */
  private fun startDeviceApJoin(
    wifiManager: WifiManager,
    ssid: String,
    password: String,
    bssid: String?,
  ) {
    connectWithNetworkSpecifier(wifiManager, ssid, password, bssid)
  }

  /**
   * Builds a WPA2 specifier for the SSID, pinned to the BSSID when that parses as a MAC; a
   * malformed BSSID is ignored and the request matches on SSID alone. NetworkRequest.Builder
   * starts with the internet capability, and removing it lets the request match an access point
   * that offers no internet.
   */
  private fun connectWithNetworkSpecifier(
    wifiManager: WifiManager,
    ssid: String,
    password: String,
    bssid: String?,
  ) {
    val specifierBuilder = WifiNetworkSpecifier.Builder()
      .setSsid(ssid)
      .setWpa2Passphrase(password)
    if (!bssid.isNullOrBlank()) {
      try {
        specifierBuilder.setBssid(MacAddress.fromString(bssid))
      } catch (_: IllegalArgumentException) {
      }
    }

    val request = NetworkRequest.Builder()
      .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
      .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
      .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
      .setNetworkSpecifier(specifierBuilder.build())
      .build()

    // The field is overwritten with a fresh manager so that later unregister calls use the same
    // instance that registered the callback.
    val cm = reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    connectivityManager = cm
    // Only one AP callback is tracked. The previous one is released first so it does not stay
    // registered with no field pointing to it.
    unregisterApNetworkCallback()

    val attemptId = connectionAttempt.current
    val callback = SpecifierNetworkCallback(this, attemptId, ssid, wifiManager, password, bssid)

    // The callback is stored before the request is made. If requestNetwork throws,
    // unregisterApNetworkCallback then tries to unregister a callback that was never registered,
    // and its IllegalArgumentException branch treats that as released.
    apNetworkCallback = callback
    specifierStartedAtMs = SystemClock.elapsedRealtime()
    try {
      // With a 30 000 ms timeout, the platform reports onUnavailable to the callback if no
      // matching network appears in time.
      cm.requestNetwork(request, callback, NETWORK_REQUEST_TIMEOUT_MS)
    } catch (exception: Exception) {
      Log.w(TAG, "specifier requestNetwork threw ssid=$ssid", exception)
      unregisterApNetworkCallback()
      // The "exception:<Class>:<message>" form is what handleSpecifierFailure checks by prefix to
      // choose REASON_SPECIFIER_REQUEST_FAILED.
      handleSpecifierFailure(
        wifiManager,
        ssid,
        password,
        bssid,
        "exception:${exception.javaClass.simpleName}:${exception.message.orEmpty()}",
      )
    }
  }

  /**
   * The cut-off is 30 000 − 1 500 = 28 500 ms. An elapsed time of 29 100 ms is labelled "timeout"
   * and 4 000 ms is labelled "unavailable". The foreground flag records whether an Activity was
   * attached at that moment.
   */
  internal fun classifySpecifierUnavailable(): String {
    val elapsed = SystemClock.elapsedRealtime() - specifierStartedAtMs
    val kind = if (elapsed >= NETWORK_REQUEST_TIMEOUT_MS.toLong() - SPECIFIER_TIMEOUT_SLACK_MS) "timeout" else "unavailable"
    return "$kind elapsedMs=$elapsed foreground=${reactApplicationContext.currentActivity != null}"
  }

  /**
   * Records the failure and a join-policy description computed with specifierAlreadyFailed = true,
   * then fails the connect with a message that points to system Wi-Fi settings. Both possible
   * reasons are among those for which failConnectPromise adds the settings guide.
   */
  internal fun handleSpecifierFailure(
    wifiManager: WifiManager,
    ssid: String,
    password: String,
    bssid: String?,
    failure: String,
  ) {
    specifierFailure = failure
    joinPolicyDescription = DeviceApJoinPolicy.describe(buildJoinSnapshot(specifierAlreadyFailed = true))
    val reason = if (failure.startsWith("exception:")) {
      REASON_SPECIFIER_REQUEST_FAILED
    } else {
      REASON_SPECIFIER_UNAVAILABLE
    }
    failConnectPromise(
      "CONNECT_FAILED",
      "请在系统 Wi-Fi 设置中连接设备网络 ${describeAssociationState(wifiManager, ssid)}",
      reason,
    )
  }

  /**
   * Returns true at once when the phone is already on the SSID. Otherwise the first saved config
   * matching either the quoted or the normalized SSID is enabled with disableOthers and a
   * reconnect is requested. A successful enable reports true only below Android 10. A missing
   * config list, no match or a SecurityException all give false.
   */
  private fun enableMatchingSavedNetwork(wifiManager: WifiManager, ssid: String): Boolean {
    try {
      val currentSsid = normalizeSsid(wifiManager.connectionInfo?.ssid)
      if (currentSsid == ssid) return true

      val quoted = "\"$ssid\""
      val configuredNetworks = wifiManager.configuredNetworks ?: return false
      val saved = configuredNetworks
        .firstOrNull { it.SSID == quoted || normalizeSsid(it.SSID) == ssid }
        ?: return false
      if (!wifiManager.enableNetwork(saved.networkId, true)) return false
      wifiManager.reconnect()
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    } catch (exception: SecurityException) {
      Log.w(TAG, "Saved Wi-Fi network permission was revoked", exception)
      return false
    }
  }

  /**
   * Returns true without changing any config when the phone is already on the SSID. Matching saved
   * configs are removed first so that an older password is not reused. The reported result is the
   * reconnect outcome, and only below Android 10; on newer releases it is false.
   */
  private fun connectWithLegacyWifiConfiguration(
    wifiManager: WifiManager,
    ssid: String,
    password: String,
    bssid: String?,
  ): Boolean {
    val currentSsid = normalizeSsid(wifiManager.connectionInfo?.ssid)
    if (currentSsid == ssid) return true

    removeExistingNetwork(wifiManager, ssid)
    // 带 BSSID 添加失败时，去掉 BSSID 再试一次。
    val netId = wifiManager.addNetwork(buildWpaConfig(ssid, password, bssid))
    // Example: adding with BSSID returns -1 and a BSSID was given, so the add is retried without
    // it. If no BSSID was given, the -1 is kept and the method returns false below.
    val connectNetId = if (netId >= 0) {
      netId
    } else if (!bssid.isNullOrBlank()) {
      wifiManager.addNetwork(buildWpaConfig(ssid, password, bssid = null))
    } else {
      netId
    }

    if (connectNetId < 0) return false

    // disableOthers = true makes the system associate with this config only. If enabling fails,
    // the newly added config is removed so nothing is left behind.
    val enabled = wifiManager.enableNetwork(connectNetId, true)
    if (!enabled) {
      wifiManager.removeNetwork(connectNetId)
      return false
    }

    val reconnected = wifiManager.reconnect()
    if (reconnected) {
      // The configuration is persisted only after reconnect was accepted.
      wifiManager.saveConfiguration()
    }
    return reconnected && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
  }

  /**
   * Matches saved configs by their quoted SSID or by the normalized form, and removes every match.
   * Without permission it logs and leaves the configs unchanged.
   */
  private fun removeExistingNetwork(wifiManager: WifiManager, ssid: String) {
    try {
      val quoted = "\"$ssid\""
      wifiManager.configuredNetworks
        ?.filter { it.SSID == quoted || normalizeSsid(it.SSID) == ssid }
        ?.forEach { wifiManager.removeNetwork(it.networkId) }
    } catch (exception: SecurityException) {
      Log.w(TAG, "Cannot remove saved Wi-Fi network without permission", exception)
    }
  }

  /**
   * WifiConfiguration expects quoted strings for the SSID and PSK. The bitsets are cleared before
   * WPA/RSN, WPA-PSK and CCMP/TKIP are set, so no default bits remain.
   */
  private fun buildWpaConfig(ssid: String, password: String, bssid: String?): WifiConfiguration {
    return WifiConfiguration().apply {
      SSID = "\"$ssid\""
      preSharedKey = "\"$password\""
      if (!bssid.isNullOrBlank()) this.BSSID = bssid
      allowedAuthAlgorithms.clear()
      allowedGroupCiphers.clear()
      allowedKeyManagement.clear()
      allowedPairwiseCiphers.clear()
      allowedProtocols.clear()
      allowedProtocols.set(WifiConfiguration.Protocol.WPA)
      allowedProtocols.set(WifiConfiguration.Protocol.RSN)
      allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
      allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
      allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
      allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
      allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
      status = WifiConfiguration.Status.ENABLED
    }
  }

  /**
   * Only acts below Android 10 and only after a home network was captured. Setting kickedHomeSta
   * lets a later failure re-enable that network.
   */
  private fun kickCurrentSta(wifiManager: WifiManager) {
    if (previousWifiNetworkId < 0) return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return
    try {
      wifiManager.disableNetwork(previousWifiNetworkId)
      kickedHomeSta = true
    } catch (exception: Exception) {
      Log.w(TAG, "kickCurrentSta disableNetwork failed netId=$previousWifiNetworkId", exception)
    }
  }

  /**
   * Polls every 500 ms. Attempts 0 to 49 reschedule themselves and attempt 50 stops, about 50 ×
   * 500 = 25 000 ms after the first call. connectionId is captured on the first call and passed
   * along, so once the attempt is invalidated or the promise is settled, the chain ends at its
   * next step.
   */
  private fun waitForSsidConnection(
    wifiManager: WifiManager,
    ssid: String,
    password: String,
    attempt: Int,
    bssid: String? = null,
    allowSpecifierFallback: Boolean = false,
    connectionId: Long = connectionAttempt.current,
  ) {
    if (!connectionAttempt.isCurrent(connectionId) || connectPromise == null) return

    // On association the network is adopted and the cellular state cached before the keepalive and
    // the internet binding, so the binding logic can see the AP network.
    if (isAssociatedWithTargetSsid(wifiManager, ssid)) {
      ensureConnectivityManager()
      resolveApNetworkFromConnectedWifi(wifiManager, ssid)
      cacheCellularNetwork()
      requestCellularKeepalive()
      bindInternetNetworkIfNeeded()
      watchResolvedApNetwork(ssid)
      resolveConnectPromise()
      return
    }

    if (attempt >= CONNECT_WAIT_MAX_ATTEMPTS) {
      val diag = describeAssociationState(wifiManager, ssid)
      // With the fallback enabled on Android 10+, the join moves on to a specifier request;
      // otherwise the attempt fails with a reason for which failConnectPromise adds the settings
      // guide.
      if (allowSpecifierFallback && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        connectWithNetworkSpecifier(wifiManager, ssid, password, bssid)
      } else {
        failConnectPromise(
          "CONNECT_FAILED",
          "连接设备热点超时 $diag",
          REASON_PRIMARY_ASSOCIATION_TIMEOUT,
        )
      }
      return
    }

    mainHandler.postDelayed(
      {
        waitForSsidConnection(
          wifiManager,
          ssid,
          password,
          attempt + 1,
          bssid,
          allowSpecifierFallback,
          connectionId,
        )
      },
      CONNECT_WAIT_INTERVAL_MS,
    )
  }

  /**
   * Diagnostic text only. Each live Wi-Fi network is listed as its SSID followed by ":v" when
   * validated or ":u" when not, for example "target=DEV info=HOME previous=HOME wifi=[HOME:v,:u]".
   */
  private fun describeAssociationState(wifiManager: WifiManager, targetSsid: String): String {
    val currentSsid = normalizeSsid(wifiManager.connectionInfo?.ssid)
    ensureConnectivityManager()
    val cm = connectivityManager
    val wifiSummaries = (cm?.allNetworks ?: emptyArray()).mapNotNull { network ->
      val caps = cm?.getNetworkCapabilities(network) ?: return@mapNotNull null
      if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return@mapNotNull null
      val networkSsid = cm.readWifiNetworkSsid(network, wifiManager)
      val validatedTag = if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) ":v" else ":u"
      "$networkSsid$validatedTag"
    }
    return "target=$targetSsid info=$currentSsid previous=$previousWifiSsid wifi=[${wifiSummaries.joinToString(",")}]"
  }

  /**
   * Any exception resolves "unknown" instead of rejecting, so callers always receive one of the
   * state strings.
   */
  @ReactMethod
  fun getDeviceApAssociationState(ssid: String, promise: Promise) {
    mainHandler.post {
      try {
        val wifiManager = reactApplicationContext.applicationContext
          .getSystemService(Context.WIFI_SERVICE) as WifiManager
        promise.resolve(associationState(wifiManager, normalizeSsid(ssid)))
      } catch (_: Exception) {
        promise.resolve("unknown")
      }
    }
  }

  /**
   * Checks run in order: a blank SSID or a missing manager gives "unknown"; a held route for the
   * SSID whose network has no capabilities left gives "unknown"; a live specifier route owned by
   * the current attempt with its callback still set gives "associated" even when the SSID cannot
   * be read; any live Wi-Fi network reading as the SSID, or connectionInfo reading as it, gives
   * "associated". A known other SSID, or no live Wi-Fi at all, gives "different-network". Finally,
   * one unreadable SSID makes the result "unknown".
   */
  private fun associationState(wifiManager: WifiManager, ssid: String): String {
    if (ssid.isBlank()) return "unknown"
    ensureConnectivityManager()
    val cm = connectivityManager ?: return "unknown"
    val holder = ApNetworkHolder.route
    if (holder?.target?.ssid == ssid && cm.getNetworkCapabilities(holder.network) == null) {
      return "unknown"
    }
    if (holder?.target?.ssid == ssid &&
      holder.source == "specifier" &&
      holder.target?.owner == connectionAttempt.current &&
      apNetworkCallback != null &&
      cm.isLiveWifiNetwork(holder.network)
    ) return "associated"

    val wifiNetworks = cm.allNetworks.filter { cm.isLiveWifiNetwork(it) }
    val connected = wifiNetworks
      .map { cm.readWifiNetworkSsid(it, wifiManager) }
    if (connected.any { it == ssid }) return "associated"

    val currentSsid = normalizeSsid(wifiManager.connectionInfo?.ssid)
    if (currentSsid == ssid) return "associated"
    if (currentSsid.isNotBlank() && !isUnknownSsid(currentSsid)) return "different-network"
    if (wifiNetworks.isEmpty()) return "different-network"
    // Example: one live Wi-Fi network whose SSID reads "" while connectionInfo shows "<unknown
    // ssid>" gives "unknown", since the AP cannot be ruled out.
    return if (connected.any { it.isBlank() || isUnknownSsid(it) }) "unknown" else "different-network"
  }

  private fun isAssociatedWithTargetSsid(wifiManager: WifiManager, ssid: String): Boolean =
    associationState(wifiManager, ssid) == "associated"

  /**
   * Safe to call repeatedly; the second call finds no promise.
   */
  internal fun resolveConnectPromise() {
    connectPromise?.resolve(true)
    connectPromise = null
  }

  internal fun ensureConnectivityManager() {
    if (connectivityManager == null) {
      connectivityManager = reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
  }

  /**
   * A network already held by the module is not re-resolved.
   */
  private fun resolveApNetworkFromConnectedWifi(wifiManager: WifiManager, ssid: String) {
    if (apNetwork != null) return
    ensureApNetworkForSsid(wifiManager, ssid)
  }

  /**
   * Returns when any AP callback is registered, so a live specifier request stays in place. The
   * watched network is apNetwork, falling back to the holder's network. Each event is posted to
   * the main looper and ignored unless this callback is still current and the attempt id is
   * unchanged.
   */
  private fun watchResolvedApNetwork(ssid: String) {
    if (apNetworkCallback != null) return
    val network = apNetwork ?: ApNetworkHolder.apNetwork ?: return

    ensureConnectivityManager()
    val cm = connectivityManager ?: return
    val attemptId = connectionAttempt.current
    apNetworkCallback?.let {
      try {
        cm.unregisterNetworkCallback(it)
      } catch (_: IllegalArgumentException) {
      }
    }

    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onCapabilitiesChanged(candidate: Network, capabilities: NetworkCapabilities) {
        mainHandler.post {
          if (apNetworkCallback !== this ||
            connectionAttempt.current != attemptId ||
            candidate != network
          ) {
            return@post
          }
          // Below Android 10 the SSID is treated as blank, so only onLost can drop the network
          // there.
          val currentSsid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            normalizeSsid((capabilities.transportInfo as? WifiInfo)?.ssid)
          } else {
            ""
          }
          // The network is dropped only when it reports a readable SSID other than the target.
          // Blank or unknown SSIDs are not evidence of a switch.
          if (currentSsid.isBlank() || isUnknownSsid(currentSsid) || currentSsid == ssid) {
            return@post
          }
          if (apNetwork == candidate) apNetwork = null
          ApNetworkHolder.clearNetwork(candidate)
          emitDeviceApNetworkLost(ssid)
        }
      }

      // Reacts to loss of the watched network or of whichever network is currently held. The lost
      // event is emitted only if the network was still held, so one loss reported twice emits
      // once.
      override fun onLost(lostNetwork: Network) {
        mainHandler.post {
          if (apNetworkCallback !== this ||
            connectionAttempt.current != attemptId ||
            (lostNetwork != network && lostNetwork != apNetwork && lostNetwork != ApNetworkHolder.apNetwork)
          ) {
            return@post
          }
          val wasUsable = apNetwork == lostNetwork || ApNetworkHolder.apNetwork == lostNetwork
          if (apNetwork == lostNetwork) apNetwork = null
          if (ApNetworkHolder.apNetwork == lostNetwork) ApNetworkHolder.clearNetwork(lostNetwork)
          if (wasUsable) emitDeviceApNetworkLost(ssid)
        }
      }
    }

    // The field is set before registering so that events delivered right after registration pass
    // the identity check. If registration fails, the field is cleared again.
    apNetworkCallback = callback
    val request = NetworkRequest.Builder()
      .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
      .build()
    try {
      cm.registerNetworkCallback(request, callback)
    } catch (exception: Exception) {
      apNetworkCallback = null
      Log.w(TAG, "watchResolvedApNetwork failed ssid=$ssid", exception)
    }
  }

  /**
   * Rejects a blank target, a holder operation for another SSID, and a holder target owned by
   * another attempt. Example: holder target "DEV-1" owned by attempt 7 while the current attempt
   * is 8 gives false. A held target with a different SSID is replaced only when the operation
   * names the new target, and then the old request and pending promise are cancelled first.
   */
  private fun ensureApNetworkForSsid(wifiManager: WifiManager, targetSsid: String): Boolean {
    val target = normalizeSsid(targetSsid)
    if (target.isEmpty()) return false
    val operation = ApNetworkHolder.operation
    if (operation != null && operation.ssid != target) return false
    ensureConnectivityManager()
    val cm = connectivityManager ?: return false

    val heldTarget = ApNetworkHolder.target
    if (heldTarget != null && heldTarget.owner != connectionAttempt.current) return false
    if (heldTarget != null && heldTarget.ssid != target) {
      if (operation?.ssid != target) return false
      unregisterApNetworkCallback()
      connectPromise?.reject("CANCELLED", "连接已取消")
      connectPromise = null
      apNetwork = null
      requestedApSsid = null
      ApNetworkHolder.begin(connectionAttempt.current, target)
    } else if (heldTarget == null) {
      ApNetworkHolder.begin(connectionAttempt.current, target)
    }

    // A live held route for this target and attempt is kept unless it reads a different known
    // SSID. A blank or unknown SSID keeps it, as does a specifier route with its callback
    // registered.
    val held = ApNetworkHolder.route
    if (held?.target?.ssid == target &&
      held.target?.owner == connectionAttempt.current &&
      cm.isLiveWifiNetwork(held.network)
    ) {
      val heldSsid = cm.readWifiNetworkSsid(held.network, wifiManager)
      val heldSpecifier = held.source == "specifier" && apNetworkCallback != null
      if (heldSpecifier || heldSsid.isBlank() || isUnknownSsid(heldSsid) || heldSsid == target) {
        apNetwork = held.network
        return true
      }
      // A held network that now reads another SSID is evicted, so the scan of all networks below
      // can pick again.
      ApNetworkHolder.clearNetwork(held.network)
      apNetwork = null
    }

    val networks = cm.allNetworks.toList()
    // Networks without capabilities are skipped, but each candidate keeps its index into the full
    // list, so networks::get maps the chosen index back to the right Network.
    val candidates = networks.mapIndexed { index, network ->
      val capabilities = cm.getNetworkCapabilities(network) ?: return@mapIndexed null
      DeviceApNetworkSelectionPolicy.Candidate(
        index,
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
        cm.readWifiNetworkSsid(network, wifiManager),
      )
    }.filterNotNull()
    val currentSsid = normalizeSsid(wifiManager.connectionInfo?.ssid)
    val selected = DeviceApNetworkSelectionPolicy.pickIndex(target, currentSsid, candidates)
      ?.let(networks::get)
      ?: return false
    // The chosen network becomes the module's copy only if the holder accepts publishing it with
    // source "observed" for the current attempt.
    if (!ApNetworkHolder.publish(connectionAttempt.current, target, selected, "observed")) return false
    apNetwork = selected
    return true
  }

  /**
   * Null capabilities mean the network is gone, which counts as not live.
   */
  private fun ConnectivityManager.isLiveWifiNetwork(network: Network): Boolean {
    val capabilities = getNetworkCapabilities(network) ?: return false
    return DeviceApNetworkSelectionPolicy.isDeviceWifi(
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
    )
  }

  /**
   * On Android 10+ the AP network's own WifiInfo is preferred when it carries a real SSID;
   * otherwise the system-wide connectionInfo is returned, which may be null.
   */
  private fun resolvePreferredWifiInfo(wifiManager: WifiManager): WifiInfo? {
    ensureConnectivityManager()
    val cm = connectivityManager
    val network = apNetwork ?: ApNetworkHolder.apNetwork
    if (cm != null && network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val capabilities = cm.getNetworkCapabilities(network)
      val transportInfo = capabilities?.transportInfo
      if (transportInfo is WifiInfo) {
        val ssid = normalizeSsid(transportInfo.ssid)
        if (ssid.isNotBlank() && !isUnknownSsid(ssid)) return transportInfo
      }
    }
    return wifiManager.connectionInfo
  }

  /**
   * On Android 12+ the cache filled by the SSID watch comes first. On 10+ the network's
   * transportInfo is used, and a non-Wi-Fi info gives "". Below 10 every network reads the single
   * connectionInfo SSID.
   */
  private fun ConnectivityManager.readWifiNetworkSsid(network: Network, wifiManager: WifiManager): String {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      wifiSsidByNetwork[network]?.let { return it }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val capabilities = getNetworkCapabilities(network)
      val transportInfo = capabilities?.transportInfo
      if (transportInfo is WifiInfo) return normalizeSsid(transportInfo.ssid)
      return ""
    }
    return normalizeSsid(wifiManager.connectionInfo?.ssid)
  }

  /**
   * Android 12+ only, and registered once. FLAG_INCLUDE_LOCATION_INFO asks the platform to include
   * the SSID in the callback's WifiInfo, which is otherwise redacted. The field is set only after
   * registration succeeds, so a failed attempt is retried on the next call.
   */
  private fun ensureSsidWatch() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ssidWatchCallback != null) return
    ensureConnectivityManager()
    val cm = connectivityManager ?: return
    val callback = object : ConnectivityManager.NetworkCallback(
      ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO,
    ) {
      override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        // A readable SSID is cached for the network; a blank or unknown one removes the entry, so
        // stale names do not linger.
        val wifiInfo = capabilities.transportInfo as? WifiInfo ?: return
        val ssid = normalizeSsid(wifiInfo.ssid)
        if (ssid.isNotBlank() && !isUnknownSsid(ssid)) {
          wifiSsidByNetwork[network] = ssid
        } else {
          wifiSsidByNetwork.remove(network)
        }
      }

      override fun onLost(network: Network) {
        wifiSsidByNetwork.remove(network)
      }
    }
    try {
      cm.registerNetworkCallback(
        NetworkRequest.Builder()
          .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
          .build(),
        callback,
      )
      ssidWatchCallback = callback
    } catch (exception: Exception) {
      Log.w(TAG, "ensureSsidWatch failed", exception)
    }
  }

  /**
   * The cache is cleared together with the watch, since nothing would keep it up to date
   * afterwards.
   */
  private fun releaseSsidWatch() {
    ssidWatchCallback?.let {
      try {
        connectivityManager?.unregisterNetworkCallback(it)
      } catch (_: IllegalArgumentException) {
      }
    }
    ssidWatchCallback = null
    wifiSsidByNetwork.clear()
  }

  /**
   * Requires connectivityManager to be set already. It keeps the first cellular network that has
   * internet capability, or null, and mirrors the choice into the holder.
   */
  internal fun cacheCellularNetwork() {
    val cm = connectivityManager ?: return
    cellularNetwork = cm.allNetworks.firstOrNull { network ->
      val caps = cm.getNetworkCapabilities(network) ?: return@firstOrNull false
      caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
    ApNetworkHolder.cellularNetwork = cellularNetwork
  }

  /**
   * TRANSPORT_USB exists from API 31, hence the version guard.
   */
  private fun hasUsbOrEthernetTransport(caps: NetworkCapabilities): Boolean =
    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        caps.hasTransport(NetworkCapabilities.TRANSPORT_USB))

  /**
   * The picker returns an index into the candidate list, which lines up with the network list from
   * collectInternetCandidates.
   */
  private fun resolveInternetNetwork(): Network? {
    val (networks, candidates) = collectInternetCandidates()
    val index = InternetNetworkPicker.pickIndex(candidates) ?: return null
    return networks.getOrNull(index)
  }

  private fun cacheInternetNetworks() {
    cacheCellularNetwork()
    ApNetworkHolder.internetNetwork = resolveInternetNetwork()
  }

  // 判断进程绑定的网络（没有则用 active network）是否为可用的默认路由。
  private fun hasUsableInternetRoute(): Boolean {
    // Checks the network the process is bound to, or failing that the active one; with neither,
    // the answer is false.
    ensureConnectivityManager()
    val cm = connectivityManager ?: return false
    val network = cm.boundNetworkForProcess ?: cm.activeNetwork ?: return false
    return InternetNetworkPicker.isUsableDefaultRoute(
      network.toInternetCandidate(0, cm.getNetworkCapabilities(network)),
    )
  }

  /**
   * Flags are read from the given capabilities, and null capabilities leave every flag false
   * except isAp. isAp compares with both the module's and the holder's AP network. Example: a
   * validated cellular network with internet has hasInternet, validated and cellular set.
   */
  private fun Network.toInternetCandidate(
    index: Int,
    capabilities: NetworkCapabilities?,
  ): InternetNetworkPicker.Candidate =
    InternetNetworkPicker.Candidate(
      index = index,
      isAp = this == apNetwork || this == ApNetworkHolder.apNetwork,
      hasInternet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
      validated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
      cellular = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true,
      wifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
      usbOrEthernet = capabilities?.let(::hasUsbOrEthernetTransport) == true,
    )

  /**
   * Both lists share indexes. Without a manager, both are empty.
   */
  private fun collectInternetCandidates(): Pair<List<Network>, List<InternetNetworkPicker.Candidate>> {
    val cm = connectivityManager ?: return emptyList<Network>() to emptyList()
    val networks = cm.allNetworks.toList()
    val candidates = networks.mapIndexed { index, network ->
      network.toInternetCandidate(index, cm.getNetworkCapabilities(network))
    }
    return networks to candidates
  }

  // 仅在 ApNetworkHolder.target != null 时才会 bind；无 target 时绝不 internet bind → 绝不默认切流量。
  private var ownedInternetBinding: Network? = null

  /**
   * With no holder target, any owned binding is released and only the current route is reported.
   * With a target, the internet watch is started. An active VPN makes the code give up its own
   * binding and defer to the VPN, and an owned binding that is no longer usable is dropped. If the
   * default route already works nothing is bound; otherwise the process is bound to the picked
   * network. The return value says whether a usable route exists or a bind succeeded.
   */
  internal fun bindInternetNetworkIfNeeded(): Boolean {
    ensureConnectivityManager()
    val cm = connectivityManager ?: return false
    if (ApNetworkHolder.target == null) {
      releaseOwnedInternetBinding()
      return hasUsableInternetRoute()
    }
    ensureInternetWatch()

    val heldBinding = ownedInternetBinding
    val activeNetwork = cm.activeNetwork
    val active = activeNetwork?.let { cm.getNetworkCapabilities(it) }
    val activeIsVpn = active?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    // Under a VPN, the result is false only when an owned binding exists and cannot be released.
    if (activeNetwork != null && active != null && activeIsVpn) {
      if (heldBinding == null || releaseOwnedInternetBinding()) {
        return hasUsableInternetRoute()
      }
      return false
    }

    // An owned binding that has lost its usable-route status is released first, so the steps below
    // can choose again.
    if (heldBinding != null) {
      val heldCandidate = heldBinding.toInternetCandidate(0, cm.getNetworkCapabilities(heldBinding))
      if (!InternetNetworkPicker.isUsableDefaultRoute(heldCandidate)) {
        releaseOwnedInternetBinding()
      }
    }

    cacheInternetNetworks()
    if (hasUsableInternetRoute()) return true
    val fallback = resolveInternetNetwork() ?: return false
    // bindProcessToNetwork routes every new socket in the process through the network. Ownership
    // is recorded only on success, so releaseOwnedInternetBinding never undoes a binding it did
    // not make.
    val bound = cm.bindProcessToNetwork(fallback)
    if (bound) {
      ownedInternetBinding = fallback
      ApNetworkHolder.internetNetwork = fallback
    }
    return bound
  }

  /**
   * Returns true when nothing is owned. If the process is now bound to something else, ownership
   * is forgotten without unbinding. Otherwise the process is unbound, and ownership is kept on
   * failure so a later call can retry.
   */
  private fun releaseOwnedInternetBinding(): Boolean {
    val held = ownedInternetBinding ?: return true
    val cm = connectivityManager ?: return false
    if (cm.boundNetworkForProcess != held) {
      ownedInternetBinding = null
      return true
    }
    val released = cm.bindProcessToNetwork(null)
    if (released) ownedInternetBinding = null
    return released
  }

  // 盯网络状态：网络可用、能力变化或丢失时刷新 internet 路由。
  private var internetWatchCallback: ConnectivityManager.NetworkCallback? = null

  /**
   * While a bindInternetNetwork wait is running, changes go to the readiness object instead of
   * binding directly.
   */
  private fun refreshInternetRoute() {
    if (internetRouteReadiness.isWaiting) {
      internetRouteReadiness.onNetworkChanged()
      return
    }
    bindInternetNetworkIfNeeded()
  }

  /**
   * Registered once. The request keeps the internet capability but drops NOT_VPN, so VPN networks
   * also trigger updates. Updates are ignored after this callback has been replaced or when no
   * holder target exists.
   */
  private fun ensureInternetWatch() {
    if (internetWatchCallback != null) return
    val cm = connectivityManager ?: return
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) = update(network, lost = false)

      override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
        update(network, lost = false)

      override fun onLost(network: Network) = update(network, lost = true)

      private fun update(network: Network, lost: Boolean) {
        mainHandler.post {
          if (internetWatchCallback !== this) return@post
          if (ApNetworkHolder.target == null) return@post
          // A lost network that backed the owned binding or the cached cellular network is cleared
          // before the route is refreshed.
          if (lost && ownedInternetBinding == network) releaseOwnedInternetBinding()
          if (lost && cellularNetwork == network) {
            cellularNetwork = null
            ApNetworkHolder.cellularNetwork = null
          }
          try {
            refreshInternetRoute()
          } catch (exception: Exception) {
            Log.w(TAG, "internet route refresh failed", exception)
          }
        }
      }
    }
    internetWatchCallback = callback
    try {
      cm.registerNetworkCallback(
        NetworkRequest.Builder()
          .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
          .build(),
        callback,
      )
    } catch (exception: Exception) {
      internetWatchCallback = null
      Log.w(TAG, "internet watch failed", exception)
    }
  }

  /**
   * A missing callback counts as released. The field is cleared first, and
   * IllegalArgumentException (callback not registered) is also treated as released; any other
   * failure is logged and reported as false.
   */
  private fun unregisterApNetworkCallback(): Boolean {
    val callback = apNetworkCallback ?: return true
    apNetworkCallback = null
    return try {
      connectivityManager?.unregisterNetworkCallback(callback)
      true
    } catch (_: IllegalArgumentException) {
      true
    } catch (exception: Exception) {
      Log.w(TAG, "AP request release failed", exception)
      false
    }
  }

  /**
   * The internet watch is ensured on every call, even when the keepalive already exists.
   * requestNetwork, unlike registerNetworkCallback, asks the system to bring up and keep a
   * matching cellular network alongside Wi-Fi. Only one request is held at a time.
   */
  internal fun requestCellularKeepalive() {
    ensureConnectivityManager()
    ensureInternetWatch()
    if (cellularKeepaliveCallback != null) return

    val cm = connectivityManager ?: return
    val request = NetworkRequest.Builder()
      .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .build()
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) = update(network, lost = false)

      override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
        update(network, lost = false)

      override fun onLost(network: Network) = update(network, lost = true)

      // Updates are ignored once the request has been replaced or no holder target exists. On
      // loss, the cached cellular network and any owned binding on it are dropped before the
      // caches and the route are refreshed.
      private fun update(network: Network, lost: Boolean) {
        mainHandler.post {
          if (cellularKeepaliveCallback !== this) return@post
          if (ApNetworkHolder.target == null) return@post
          if (lost && cellularNetwork == network) {
            cellularNetwork = null
            ApNetworkHolder.cellularNetwork = null
          }
          if (lost && ownedInternetBinding == network) releaseOwnedInternetBinding()
          try {
            cacheInternetNetworks()
            refreshInternetRoute()
          } catch (exception: Exception) {
            Log.w(TAG, "cellular route refresh failed", exception)
          }
        }
      }
    }

    cellularKeepaliveCallback = callback
    try {
      cm.requestNetwork(request, callback)
    } catch (exception: Exception) {
      // The field is cleared when the request throws, so the next call tries again.
      cellularKeepaliveCallback = null
      Log.w(TAG, "requestCellularKeepalive failed", exception)
    }
  }

  private fun cancelNetworkCallback() {
    clearNetworkBindings()
  }

  /**
   * Pending internet waits are cancelled first. Fields are nulled before their callbacks are
   * unregistered, so any update already posted fails its identity check and does nothing. The
   * owned binding is released before the holder is cleared. The receipt reports whether the AP
   * request and the internet binding were released.
   */
  private fun clearNetworkBindings(): NetworkReleaseReceipt {
    internetRouteReadiness.cancelAll()
    val requestReleased = unregisterApNetworkCallback()
    apNetwork = null
    requestedApSsid = null
    cellularNetwork = null
    val callbacks = listOfNotNull(cellularKeepaliveCallback, internetWatchCallback)
    cellularKeepaliveCallback = null
    internetWatchCallback = null
    callbacks.forEach { callback ->
      try {
        connectivityManager?.unregisterNetworkCallback(callback)
      } catch (_: IllegalArgumentException) {
      }
    }
    val internetBindingReleased = releaseOwnedInternetBinding()
    ApNetworkHolder.clear()
    releaseSsidWatch()
    return NetworkReleaseReceipt(requestReleased, internetBindingReleased)
  }

  private fun resolveCurrentApNetwork(): Network? {
    return resolveApNetworkWithSource().network
  }

  /**
   * With no holder target this gives "none". Otherwise ensureApNetworkForSsid validates or
   * re-picks the network, which may publish to the holder, and the holder's route supplies the
   * network and its source.
   */
  private fun resolveApNetworkWithSource(): ApNetworkResolution {
    val target = ApNetworkHolder.target
      ?: return ApNetworkResolution(null, "none")
    val wifiManager = reactApplicationContext.applicationContext
      .getSystemService(Context.WIFI_SERVICE) as WifiManager
    if (!ensureApNetworkForSsid(wifiManager, target.ssid)) {
      return ApNetworkResolution(null, "none")
    }
    val held = ApNetworkHolder.route
    return ApNetworkResolution(held?.network, held?.source ?: "none")
  }

  /**
   * Not read-only: resolving the AP network and cacheInternetNetworks can both update holder
   * fields. Networks are compared and reported by their hashCode values, which serve as handles in
   * the map.
   */
  private fun buildDeviceApLocalMediaDiagnosticsMap(): WritableMap {
    val wifiManager = reactApplicationContext.applicationContext
      .getSystemService(Context.WIFI_SERVICE) as WifiManager
    val wifiInfo = resolvePreferredWifiInfo(wifiManager)
    val connectedSsid = normalizeSsid(wifiInfo?.ssid)
    val apResolution = resolveApNetworkWithSource()
    val resolvedApNetwork = apResolution.network

    ensureConnectivityManager()
    val cm = connectivityManager
    val boundProcessNetwork = cm?.boundNetworkForProcess
    cacheInternetNetworks()
    val cellularAvailable = cellularNetwork != null || ApNetworkHolder.cellularNetwork != null
    val internetReady = hasUsableInternetRoute()
    val boundCellular = cellularNetwork ?: ApNetworkHolder.cellularNetwork
    val internetNetwork = ApNetworkHolder.internetNetwork
    val processBoundToCellular =
      boundProcessNetwork != null && boundCellular != null &&
        boundProcessNetwork.hashCode() == boundCellular.hashCode()
    val processBoundToInternet =
      boundProcessNetwork != null && internetNetwork != null &&
        boundProcessNetwork.hashCode() == internetNetwork.hashCode()
    val internetTransport = internetNetwork?.let { network ->
      InternetNetworkPicker.transportLabel(
        network.toInternetCandidate(0, connectivityManager?.getNetworkCapabilities(network)),
      )
    }

    return Arguments.createMap().apply {
      putString("platform", "android")
      putInt("sdkInt", Build.VERSION.SDK_INT)
      putString("connectedSsid", connectedSsid.ifBlank { null })
      val info = wifiManager.connectionInfo
      val activeSsid = normalizeSsid(info?.ssid)
      putString("connectionInfoSsid", activeSsid.ifBlank { null })
      putBoolean("apNetworkResolved", resolvedApNetwork != null)
      putString("apNetworkSource", apResolution.source)
      putBoolean("holderHasApNetwork", ApNetworkHolder.apNetwork != null)
      putBoolean("moduleHasApNetwork", apNetwork != null)
      putBoolean("cellularAvailable", cellularAvailable)
      putBoolean("internetAvailable", internetNetwork != null)
      if (internetTransport != null) putString("internetTransport", internetTransport)
      putBoolean("defaultNetworkHasInternet", internetReady)
      putBoolean("processBoundToCellular", processBoundToCellular)
      putBoolean("processBoundToInternet", processBoundToInternet)
      if (resolvedApNetwork != null) putInt("apNetworkHandle", resolvedApNetwork.hashCode())
      if (boundProcessNetwork != null) {
        putInt("processBoundNetworkHandle", boundProcessNetwork.hashCode())
        putBoolean(
          "processBoundToAp",
          resolvedApNetwork != null &&
            boundProcessNetwork.hashCode() == resolvedApNetwork.hashCode(),
        )
      } else {
        putBoolean("processBoundToAp", false)
      }
      putBoolean("multicastLockHeld", deviceLiveMulticastLock?.isHeld == true)
      putBoolean("localOnlyConcurrencySupported", isLocalOnlyConcurrencySupported(wifiManager))
      putBoolean("hasExternalDisplay", hasExternalDisplay())
      putBoolean("hasUsbOrEthernet", hasUsbOrEthernetNetwork())
      putBoolean("hasValidatedHomeWifi", hasValidatedHomeWifi(wifiManager))
    }
  }

  /**
   * An empty SSID resolves false. Cellular state is cached whether or not the AP resolves. If it
   * resolves, a failed internet binding is only logged and the promise still resolves true. An
   * unresolved AP resolves false rather than rejecting.
   */
  @ReactMethod
  fun prepareDeviceApNetwork(ssid: String, promise: Promise) {
    // 只解析并登记 AP Network，不做进程级绑定；同时准备 internet 兜底路由。
    mainHandler.post {
      try {
        val target = normalizeSsid(ssid)
        if (target.isEmpty()) {
          promise.resolve(false)
          return@post
        }
        ensureConnectivityManager()
        ensureSsidWatch()
        val wifiManager = reactApplicationContext.applicationContext
          .getSystemService(Context.WIFI_SERVICE) as WifiManager

        val resolved = ensureApNetworkForSsid(wifiManager, target)
        cacheCellularNetwork()
        if (resolved && apNetwork != null) {
          requestCellularKeepalive()
          val internetBound = bindInternetNetworkIfNeeded()
          if (!internetBound) {
            Log.w(
              TAG,
              "prepareDeviceApNetwork no internet network for fallback target=$target sdk=${Build.VERSION.SDK_INT}",
            )
          }
          Log.i(
            TAG,
            "prepareDeviceApNetwork ready target=$target internetReady=$internetBound defaultHasInternet=${hasUsableInternetRoute()}",
          )
          watchResolvedApNetwork(target)
          promise.resolve(true)
          return@post
        }

        val currentSsid = normalizeSsid(wifiManager.connectionInfo?.ssid)
        Log.w(
          TAG,
          "prepareDeviceApNetwork unresolved target=$target connectionInfo=$currentSsid holder=${ApNetworkHolder.apNetwork != null}",
        )
        promise.resolve(false)
      } catch (exception: Exception) {
        promise.reject("PREPARE_AP_FAILED", exception.message, exception)
      }
    }
  }

  /**
   * The lock is released only if it is held. Errors are ignored, and the reference is always
   * dropped.
   */
  private fun releaseDeviceLiveMulticastLock() {
    try {
      val lock = deviceLiveMulticastLock
      if (lock != null && lock.isHeld) {
        lock.release()
      }
    } catch (_: Exception) {
    } finally {
      deviceLiveMulticastLock = null
    }
  }

  /**
   * Resolves true when resolveCurrentApNetwork finds a network; this method makes no
   * bindProcessToNetwork call.
   */
  @ReactMethod
  fun bindDeviceApNetwork(promise: Promise) {
    mainHandler.post {
      try {
        promise.resolve(resolveCurrentApNetwork() != null)
      } catch (exception: Exception) {
        promise.reject("BIND_AP_FAILED", exception.message, exception)
      }
    }
  }

  @ReactMethod
  fun getDeviceApLocalMediaDiagnostics(promise: Promise) {
    mainHandler.post {
      try {
        promise.resolve(buildDeviceApLocalMediaDiagnosticsMap())
      } catch (exception: Exception) {
        promise.reject("AP_MEDIA_DIAG_FAILED", exception.message, exception)
      }
    }
  }

  @ReactMethod
  fun bindProcessToDeviceApForLocalMedia(promise: Promise) {
    // 只确认 AP Network 可用，不做进程级绑定；本地媒体连接在 socket 层使用该网络。
    mainHandler.post {
      try {
        ensureConnectivityManager()
        val apResolution = resolveApNetworkWithSource()
        // This local shadows the field; the log below reads the field through this.apNetwork for
        // comparison.
        val apNetwork = apResolution.network
        val wifiManager = reactApplicationContext.applicationContext
          .getSystemService(Context.WIFI_SERVICE) as WifiManager
        val currentSsid = normalizeSsid(wifiManager.connectionInfo?.ssid)

        if (apNetwork == null) {
          val holderHasApNetwork = ApNetworkHolder.apNetwork != null
          val moduleAp = this.apNetwork
          Log.w(
            TAG,
            "bindProcessToDeviceApForLocalMedia: apNetwork=null (fail-closed, no process bind) " +
              "ssid=$currentSsid holder=$holderHasApNetwork moduleAp=$moduleAp source=${apResolution.source}",
          )
          promise.resolve(false)
          return@post
        }

        Log.i(
          TAG,
          "bindProcessToDeviceApForLocalMedia: AP Network ready (socket-level only, no process bind) " +
            "ssid=$currentSsid network=${apNetwork.hashCode()} source=${apResolution.source} sdk=${Build.VERSION.SDK_INT}",
        )

        promise.resolve(true)
      } catch (exception: Exception) {
        Log.e(TAG, "bindProcessToDeviceApForLocalMedia error", exception)
        promise.reject("BIND_AP_MEDIA_FAILED", exception.message, exception)
      }
    }
  }

  /**
   * Releases only the multicast lock; the process binding is left as it is.
   */
  @ReactMethod
  fun releaseLocalMediaNetworkBinding(promise: Promise) {
    mainHandler.post {
      try {
        releaseDeviceLiveMulticastLock()
        Log.d(
          TAG,
          "releaseLocalMediaNetworkBinding noop-process sdk=${Build.VERSION.SDK_INT}",
        )
        promise.resolve(true)
      } catch (exception: Exception) {
        promise.reject("RELEASE_AP_MEDIA_FAILED", exception.message, exception)
      }
    }
  }

  /**
   * Each readiness failure maps to its own code: no network, a session that changed or was
   * released, or a bind error carrying the original exception.
   */
  @ReactMethod
  fun bindInternetNetwork(promise: Promise) {
    mainHandler.post {
      try {
        internetRouteReadiness.awaitReady(
          onReady = { promise.resolve(true) },
          onFailure = { failure, error ->
            when (failure) {
              InternetRouteReadiness.Failure.UNAVAILABLE ->
                promise.reject("NO_INTERNET_NETWORK", "未检测到可访问互联网的网络，无法访问云端")
              InternetRouteReadiness.Failure.SESSION_CHANGED,
              InternetRouteReadiness.Failure.RELEASED ->
                promise.reject("INTERNET_ROUTE_CANCELLED", "设备连接已变化，已取消等待互联网网络")
              InternetRouteReadiness.Failure.BIND_FAILED ->
                promise.reject("BIND_INTERNET_FAILED", error?.message, error)
            }
          },
        )
      } catch (exception: Exception) {
        promise.reject("BIND_INTERNET_FAILED", exception.message, exception)
      }
    }
  }

  /**
   * Pending internet waits are cancelled before the owned binding is released. A binding owned by
   * someone else is left in place and still reports true.
   */
  @ReactMethod
  fun releaseProcessNetworkBinding(promise: Promise) {
    mainHandler.post {
      try {
        internetRouteReadiness.cancelAll()
        ensureConnectivityManager()
        promise.resolve(releaseOwnedInternetBinding())
      } catch (exception: Exception) {
        promise.reject("RELEASE_NETWORK_FAILED", exception.message, exception)
      }
    }
  }

  /**
   * Resolves only whether the AP request was released. An empty SSID makes require throw, which
   * rejects with DISCONNECT_FAILED.
   */
  @ReactMethod
  fun disconnectFromApWifi(ssid: String, promise: Promise) {
    mainHandler.post {
      try {
        val receipt = disconnectFromApWifiInternal(ssid)
        promise.resolve(receipt.requestReleased)
      } catch (exception: Exception) {
        promise.reject("DISCONNECT_FAILED", exception.message, exception)
      }
    }
  }

  @ReactMethod
  fun disconnectFromApWifiDetailed(ssid: String, promise: Promise) {
    mainHandler.post {
      try {
        val target = normalizeSsid(ssid)
        val wifiManager = reactApplicationContext.applicationContext
          .getSystemService(Context.WIFI_SERVICE) as WifiManager
        // 断开后轮询关联状态，直到确认已离开目标网络或达到轮询上限再返回结果。
        fun attemptVerify(
          pollIndex: Int,
          holderSource: String,
          releaseReceipt: NetworkReleaseReceipt,
        ) {
          // Checks up to five times: pollIndex 0 to 3 reschedule 500 ms later and pollIndex 4
          // reports whatever state it finds. The loop stops early once the state reads
          // "different-network". Example: still "associated" at every check means a report after
          // about 2 s.
          val association = try {
            associationState(wifiManager, target)
          } catch (_: Exception) {
            "unknown"
          }
          if (association != "different-network" && pollIndex < 4) {
            mainHandler.postDelayed(
              { attemptVerify(pollIndex + 1, holderSource, releaseReceipt) },
              500L,
            )
            return
          }
          val outcome = DeviceApDisconnectOutcome.from(association)
          val map = Arguments.createMap().apply {
            putString("targetSsid", target)
            putBoolean("requestReleased", releaseReceipt.requestReleased)
            putBoolean("internetBindingReleased", releaseReceipt.internetBindingReleased)
            putString("associationState", association)
            // DeviceApDisconnectOutcome can leave this value unknown, and then the key is written
            // as an explicit null.
            outcome.wifiAssociationReleased
              ?.let { putBoolean("wifiAssociationReleased", it) }
              ?: putNull("wifiAssociationReleased")
            putBoolean(
              "needsSystemAction",
              outcome.needsSystemAction || !releaseReceipt.requestReleased,
            )
            putString("joinSource", holderSource)
          }
          promise.resolve(map)
        }
        // The join source is read before disconnecting, because the disconnect clears the holder.
        // A route for this SSID gives its own source; otherwise a registered callback for the
        // target counts as "specifier" and a live association as "observed".
        val holderRoute = ApNetworkHolder.route?.takeIf { it.target?.ssid == target }
        val routeSource = holderRoute?.source
        if (routeSource != null) {
          val receipt = disconnectFromApWifiInternal(target)
          attemptVerify(0, routeSource, receipt)
          return@post
        }
        val holderTarget = ApNetworkHolder.target
        val holderSource = if (
          holderTarget?.ssid == target && apNetworkCallback != null
        ) {
          "specifier"
        } else if (associationState(wifiManager, target) == "associated") {
          "observed"
        } else {
          "none"
        }
        val receipt = disconnectFromApWifiInternal(target)
        attemptVerify(0, holderSource, receipt)
      } catch (exception: Exception) {
        promise.reject("DISCONNECT_FAILED", exception.message, exception)
      }
    }
  }

  /**
   * Any display besides the default one counts; errors give false.
   */
  private fun hasExternalDisplay(): Boolean {
    return try {
      val dm = reactApplicationContext.getSystemService(Context.DISPLAY_SERVICE)
        as? DisplayManager
      dm?.displays?.any { it.displayId != Display.DEFAULT_DISPLAY } ?: false
    } catch (_: Exception) {
      false
    }
  }

  private fun hasUsbOrEthernetNetwork(): Boolean {
    ensureConnectivityManager()
    return (connectivityManager?.allNetworks ?: emptyArray()).any { network ->
      val caps = connectivityManager?.getNetworkCapabilities(network) ?: return@any false
      hasUsbOrEthernetTransport(caps)
    }
  }

  /**
   * The concurrency query exists from API 31. Below that, or on error, the answer is false.
   */
  private fun isLocalOnlyConcurrencySupported(wifiManager: WifiManager): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
    return try {
      wifiManager.isStaConcurrencyForLocalOnlyConnectionsSupported()
    } catch (_: Exception) {
      false
    }
  }

  /**
   * True when any Wi-Fi network other than the AP has internet and is validated, or when
   * connectionInfo still shows the captured previous SSID.
   */
  private fun hasValidatedHomeWifi(wifiManager: WifiManager): Boolean {
    ensureConnectivityManager()
    val cm = connectivityManager ?: return false
    return cm.allNetworks.any { network ->
      if (network == apNetwork || network == ApNetworkHolder.apNetwork) return@any false
      val caps = cm.getNetworkCapabilities(network) ?: return@any false
      caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } || normalizeSsid(wifiManager.connectionInfo?.ssid).let { ssid ->
      previousWifiSsid?.isNotBlank() == true && ssid == previousWifiSsid
    }
  }

  /**
   * Returns (true, false) without touching anything when the holder tracks another SSID, so a
   * stale disconnect cannot tear down a newer connection. Otherwise pending work and bindings are
   * cancelled. Below Android 10 the AP config is removed and the previous network restored, with a
   * plain disconnect only if restoring failed and the phone is still on the target.
   */
  private fun disconnectFromApWifiInternal(ssid: String): NetworkReleaseReceipt {
    val target = normalizeSsid(ssid)
    require(target.isNotEmpty()) { "invalid ssid" }
    val held = ApNetworkHolder.target
    val operation = ApNetworkHolder.operation
    if ((held != null && held.ssid != target) || (operation != null && operation.ssid != target)) {
      return NetworkReleaseReceipt(true, false)
    }
    val wifiManager = reactApplicationContext.applicationContext
      .getSystemService(Context.WIFI_SERVICE) as WifiManager
    val receipt = cancelPendingConnect()

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      val currentSsid = normalizeSsid(wifiManager.connectionInfo?.ssid)
      removeExistingNetwork(wifiManager, target)
      val restored = restorePreviousWifi()
      if (!restored && currentSsid == target) {
        wifiManager.disconnect()
      }
    }
    clearPreviousWifi()
    return receipt
  }

  /**
   * Invalidation comes first so polls already queued stop. The pending promise is rejected with
   * CANCELLED before all bindings are cleared.
   */
  private fun cancelPendingConnect(): NetworkReleaseReceipt {
    connectionAttempt.invalidate()
    val pending = connectPromise
    pending?.reject("CANCELLED", "连接已取消")
    connectPromise = null
    return clearNetworkBindings()
  }

  /**
   * The attempt is invalidated before anything else so in-flight polls stop. The listed reasons
   * add a settings guide and needsSystemAction to userInfo. The promise is rejected before
   * bindings are cleared, and the home network is re-enabled only when kickCurrentSta had disabled
   * it.
   */
  internal fun failConnectPromise(code: String, message: String, reason: String? = null) {
    connectionAttempt.invalidate()
    Log.w(TAG, "fail $code reason=$reason specifier=$specifierFailure $joinPolicyDescription $message")
    val pending = connectPromise
    val userInfo = Arguments.createMap().apply {
      reason?.let { putString("reason", it) }
      specifierFailure?.let { putString("specifierFailure", it) }
      joinPolicyDescription?.let { putString("joinPolicy", it) }
      when (reason) {
        REASON_SPECIFIER_REQUEST_FAILED,
        REASON_ADD_NETWORK_UNAVAILABLE,
        REASON_ADD_NETWORK_CANCELLED,
        REASON_SPECIFIER_UNAVAILABLE,
        REASON_PRIMARY_ASSOCIATION_TIMEOUT,
        -> {
          putString("guide", "system-wifi-settings")
          putBoolean("needsSystemAction", true)
        }
      }
    }
    pending?.reject(code, message, userInfo)
    connectPromise = null
    cancelNetworkCallback()
    if (kickedHomeSta) {
      restorePreviousWifi()
    }
  }

  // 连设备前记录原 WiFi 的 SSID 和 netId。
  private fun capturePreviousWifi(wifiManager: WifiManager, targetSsid: String) {
    // No capture happens when the SSID is blank, unknown or the target itself, so an earlier
    // capture is never overwritten with the AP.
    val info = wifiManager.connectionInfo ?: return
    val currentSsid = normalizeSsid(info.ssid)
    if (currentSsid.isBlank() || isUnknownSsid(currentSsid) || currentSsid == targetSsid) {
      return
    }
    previousWifiSsid = currentSsid
    previousWifiNetworkId = info.networkId
    Log.i(TAG, "capturePreviousWifi ssid=$currentSsid netId=${previousWifiNetworkId}")
  }

  /**
   * Only acts below Android 10 and only after a capture. disableOthers = true switches back to the
   * captured network, and the return value reports whether enabling succeeded.
   */
  private fun restorePreviousWifi(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return false
    val netId = previousWifiNetworkId
    val ssid = previousWifiSsid
    if (netId < 0) return false
    val wifiManager = reactApplicationContext.applicationContext
      .getSystemService(Context.WIFI_SERVICE) as WifiManager
    val ok = wifiManager.enableNetwork(netId, true)
    if (!ok) {
      Log.w(TAG, "restorePreviousWifi enable failed ssid=$ssid netId=$netId")
      return false
    }
    wifiManager.reconnect()
    Log.i(TAG, "restorePreviousWifi ssid=$ssid netId=$netId")
    return true
  }

  // 重新启用原 WiFi 配置，但不强制切换过去。
  private fun keepPreviousWifiEnabled() {
    // Does nothing without a capture; errors are logged and otherwise ignored.
    val netId = previousWifiNetworkId
    if (netId < 0) return
    val wifiManager = reactApplicationContext.applicationContext
      .getSystemService(Context.WIFI_SERVICE) as WifiManager
    try {
      wifiManager.enableNetwork(netId, false)
    } catch (e: Exception) {
      Log.w(TAG, "keepPreviousWifiEnabled failed netId=$netId", e)
    }
  }

  /**
   * Resets all three legacy restore fields together, so a later attempt starts without a capture.
   */
  private fun clearPreviousWifi() {
    previousWifiNetworkId = -1
    previousWifiSsid = null
    kickedHomeSta = false
  }

  /**
   * Arguments are positional and must stay in the order of the Snapshot constructor: SDK level,
   * specifier result, local-only concurrency, external display, USB or Ethernet, validated home
   * Wi-Fi.
   */
  private fun buildJoinSnapshot(specifierAlreadyFailed: Boolean): DeviceApJoinPolicy.Snapshot {
    val wifiManager = reactApplicationContext.applicationContext
      .getSystemService(Context.WIFI_SERVICE) as WifiManager
    ensureConnectivityManager()
    return DeviceApJoinPolicy.Snapshot(
      Build.VERSION.SDK_INT,
      specifierAlreadyFailed,
      isLocalOnlyConcurrencySupported(wifiManager),
      hasExternalDisplay(),
      hasUsbOrEthernetNetwork(),
      hasValidatedHomeWifi(wifiManager),
    )
  }

  private var scanTimeoutRunnable: Runnable? = null

  /**
   * Does nothing when no scan is pending. Results or errors settle the promise, and the finally
   * block always removes the listener and timeout.
   */
  internal fun deliverScanResults(wifiManager: WifiManager) {
    val pending = scanPromise ?: return
    try {
      val rawResults = wifiManager.scanResults ?: emptyList()
      pending.resolve(mapScanResults(rawResults))
    } catch (exception: SecurityException) {
      pending.reject("SCAN_FAILED", exception.message, exception)
    } catch (exception: Exception) {
      pending.reject("SCAN_FAILED", exception.message, exception)
    } finally {
      cleanupScanListener()
    }
  }

  private fun cleanupScanListener() {
    scanTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
    scanTimeoutRunnable = null

    scanReceiver?.let {
      try {
        reactApplicationContext.unregisterReceiver(it)
      } catch (_: IllegalArgumentException) {
      }
    }
    scanReceiver = null
    scanPromise = null
  }

  /**
   * Drops blank SSIDs and keeps the strongest reading per SSID, since a higher level means
   * stronger. Example: "HOME" at -70 then at -55 keeps -55. The linked map keeps the order of
   * first appearance.
   */
  private fun mapScanResults(results: List<ScanResult>): WritableArray {
    val bestBySsid = linkedMapOf<String, ScanResult>()
    results.forEach { result ->
      val ssid = readSsid(result)
      if (ssid.isBlank()) return@forEach
      val current = bestBySsid[ssid]
      if (current == null || result.level > current.level) {
        bestBySsid[ssid] = result
      }
    }

    return Arguments.createArray().apply {
      bestBySsid.values.forEach { pushMap(mapScanResult(it)) }
    }
  }

  /**
   * Example: "[WPA2-PSK-CCMP][ESS]" gives secure = true and type WPA2, while "[ESS]" alone gives
   * secure = false and NONE. Type checks go from WPA3 down, because "WPA" is also a substring of
   * the newer names.
   */
  private fun mapScanResult(result: ScanResult): WritableMap {
    val capabilities = result.capabilities ?: ""
    val secureMarker =
      capabilities.contains("OPEN").not() &&
        (capabilities.contains("[ESS]").not() || capabilities.contains("WPA") || capabilities.contains("WEP"))
    val securityType =
      when {
        capabilities.contains("WPA3") -> "WPA3"
        capabilities.contains("WPA2") -> "WPA2"
        capabilities.contains("WPA") -> "WPA"
        capabilities.contains("WEP") -> "WEP"
        else -> "NONE"
      }

    return Arguments.createMap().apply {
      putString("SSID", readSsid(result))
      putString("BSSID", result.BSSID ?: "")
      putBoolean("secure", secureMarker)
      putInt("signalStrength", result.level)
      putInt("frequency", result.frequency)
      putString("securityType", securityType)
    }
  }

  /**
   * On API 33+ the WifiSsid text is used; either source passes through normalizeSsid to strip
   * surrounding quotes.
   */
  private fun readSsid(result: ScanResult): String {
    val rawSsid =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        result.wifiSsid?.toString()
      } else {
        @Suppress("DEPRECATION")
        result.SSID
      }
    return normalizeSsid(rawSsid)
  }

  /**
   * Null becomes "". Removal needs a quote at both ends, so "  \"HOME\" " becomes HOME while
   * "\"HOME" stays unchanged.
   */
  private fun normalizeSsid(rawSsid: String?): String {
    val trimmed = rawSsid?.trim().orEmpty()
    return trimmed.removeSurrounding("\"")
  }

  /**
   * The platform reports this placeholder when the SSID is hidden from the app; the comparison
   * ignores case.
   */
  private fun isUnknownSsid(ssid: String): Boolean =
    ssid.equals("<unknown ssid>", ignoreCase = true)

  /**
   * Skipped when no React instance is active, since there is no JavaScript side to receive the
   * event.
   */
  internal fun emitDeviceApNetworkLost(ssid: String) {
    if (!reactApplicationContext.hasActiveReactInstance()) return
    val params = Arguments.createMap().apply { putString("ssid", ssid) }
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_DEVICE_AP_NETWORK_LOST, params)
  }

  /**
   * React Native's NativeEventEmitter calls addListener and removeListeners; the events are
   * emitted regardless, so both are empty.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  /**
   * Cleanup runs on the main looper, directly if already there and posted otherwise. The ownership
   * observer is removed first so teardown does not queue readiness work. cancelPendingConnect
   * rejects any pending connect and clears every binding.
   */
  override fun invalidate() {
    val cleanup = Runnable {
      removeInternetOwnershipObserver()
      releaseSsidWatch()
      cleanupScanListener()
      cancelPendingConnect()
      releaseDeviceLiveMulticastLock()
    }
    if (Looper.myLooper() == mainHandler.looper) cleanup.run() else mainHandler.post(cleanup)
    super.invalidate()
  }

  companion object {
    private const val TAG = "MaiaWifi"
    const val EVENT_DEVICE_AP_NETWORK_LOST = "MaiaWifiDeviceApNetworkLost"
    /**
     * Wait for scan results before cached ones are delivered.
     */
    private const val SCAN_WAIT_TIMEOUT_MS = 10_000L
    private const val CONNECT_WAIT_INTERVAL_MS = 500L
    /**
     * 50 polls of 500 ms give about 25 s of waiting for legacy association.
     */
    private const val CONNECT_WAIT_MAX_ATTEMPTS = 50
    /**
     * Passed to the specifier requestNetwork as its timeout, in milliseconds.
     */
    private const val NETWORK_REQUEST_TIMEOUT_MS = 30_000

    /**
     * These reason codes go into the reject userInfo, and failConnectPromise adds the settings
     * guide for each of them.
     */
    const val REASON_SPECIFIER_UNAVAILABLE = "SPECIFIER_UNAVAILABLE"
    const val REASON_SPECIFIER_REQUEST_FAILED = "SPECIFIER_REQUEST_FAILED"
    const val REASON_ADD_NETWORK_UNAVAILABLE = "ADD_NETWORK_UNAVAILABLE"
    const val REASON_ADD_NETWORK_CANCELLED = "ADD_NETWORK_CANCELLED"
    const val REASON_PRIMARY_ASSOCIATION_TIMEOUT = "PRIMARY_ASSOCIATION_TIMEOUT"
    /**
     * Subtracted from the request timeout in classifySpecifierUnavailable: at 28 500 ms or more
     * elapsed, a failure is labelled "timeout".
     */
    private const val SPECIFIER_TIMEOUT_SLACK_MS = 1500L
    private const val INTERNET_ROUTE_WAIT_TIMEOUT_MS = 10_000L
  }
}
