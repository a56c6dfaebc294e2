package com.syvinix.maiababywork.wifi

object DeviceApNetworkSelectionPolicy {

  data class Candidate(
    val index: Int,
    val wifi: Boolean,
    val vpn: Boolean,
    val ssid: String,
  )

  fun pickIndex(targetSsid: String, primarySsid: String, candidates: List<Candidate>): Int? {
    /**
     * A blank target never matches, even a candidate whose SSID is also blank.
     */
    if (targetSsid.isBlank()) return null
    /**
     * Wi-Fi networks that carry a VPN are excluded; with duplicate SSIDs, the first in list order
     * wins.
     */
    val knownDeviceWifi = candidates.filter { isDeviceWifi(it.wifi, it.vpn) }
    knownDeviceWifi.firstOrNull { it.ssid == targetSsid }?.let { return it.index }
    // Fall back to the only device Wi-Fi when the target is the primary SSID and the candidate's SSID is not reported.
    val singleDeviceOnGenericIdentity = knownDeviceWifi.singleOrNull()
      ?.takeIf {
        primarySsid == targetSsid &&
          (it.ssid.isBlank() || it.ssid.equals("<unknown ssid>", ignoreCase = true))
      }
    return singleDeviceOnGenericIdentity?.index
  }

  fun isDeviceWifi(wifi: Boolean, vpn: Boolean): Boolean = wifi && !vpn
}
