/*
 * Holds an owner number with an SSID, the target that DeviceApOwnedRoute carries.
 */
package com.syvinix.maiababywork.wifi

data class DeviceApNetworkTarget(val owner: Long, val ssid: String)
