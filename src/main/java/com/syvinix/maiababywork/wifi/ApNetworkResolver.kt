package com.syvinix.maiababywork.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build

/**
 * Finds the Android Network backing the current Device AP target.
 *
 * 1. The route already published for the current target is kept while it is
 *    still device Wi-Fi and its SSID matches the target, is unreadable, or the
 *    route came from a network specifier. Otherwise it is cleared.
 *
 * 2. All networks are handed to DeviceApNetworkSelectionPolicy; a picked
 *    network is published as "observed" and returned if accepted.
 *
 * Returns null if neither step yields a network.
 */
object ApNetworkResolver {

    fun resolve(context: Context): Network? {
        val target = ApNetworkHolder.target ?: return null
        val app = context.applicationContext
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // Only a route for the current target is reused; a route from another owner or SSID falls
        // through to the full search.
        ApNetworkHolder.route?.takeIf { it.target == target }?.let { route ->
            val network = route.network
            // Without capabilities this returns null at once, keeping the route and skipping the
            // search.
            val caps = cm.getNetworkCapabilities(network) ?: return null
            if (
                DeviceApNetworkSelectionPolicy.isDeviceWifi(
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                ) &&
                (route.source == "specifier" || !readable(readSsid(caps)) ||
                    readSsid(caps) == target.ssid)
            ) return network
            // Drop the stale route, then search all networks.
            ApNetworkHolder.clearNetwork(network)
        }

        // One snapshot; candidates keep their index into it, so networks[index] maps back even
        // when networks without capabilities are skipped.
        val networks = cm.allNetworks.toList()
        fun candidates() = networks.mapIndexedNotNull { index, network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@mapIndexedNotNull null
            DeviceApNetworkSelectionPolicy.Candidate(
                index,
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                readSsid(caps),
            )
        }

        val candidateList = candidates()
        @Suppress("DEPRECATION")
        val managerSsid = normalize(wm.connectionInfo?.ssid)
        candidateList.findRouteBackedTarget(target.ssid, managerSsid)?.let { index ->
            return publishIfFresh(target, networks[index], "observed")
        }
        return null
    }

    private fun List<DeviceApNetworkSelectionPolicy.Candidate>.findRouteBackedTarget(
        targetSsid: String,
        managerSsid: String,
    ) = DeviceApNetworkSelectionPolicy.pickIndex(targetSsid, managerSsid, this)

    private fun normalize(raw: String?) =
        raw?.trim()?.removeSurrounding("\"").orEmpty()

    private fun publishIfFresh(
        target: DeviceApNetworkTarget,
        network: Network,
        source: String,
    ): Network? {
        // Publish is rejected when the target or the operation SSID changed since resolve() read
        // them; the caller then gets null.
        return if (ApNetworkHolder.publish(target.owner, target.ssid, network, source)) {
            network
        } else {
            null
        }
    }

    private fun readSsid(caps: NetworkCapabilities): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            normalize((caps.transportInfo as? WifiInfo)?.ssid)
        } else {
            ""
        }

    /**
     * "<unknown ssid>" is the platform placeholder for a hidden SSID, matched case-insensitively.
     */
    private fun readable(ssid: String) =
        ssid.isNotBlank() && !ssid.equals("<unknown ssid>", true)
}
