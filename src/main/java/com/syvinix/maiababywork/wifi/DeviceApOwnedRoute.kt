/*
 * Binds a DeviceApNetworkTarget to a network value of any type and a source string.
 */
package com.syvinix.maiababywork.wifi

data class DeviceApOwnedRoute<T>(val target: DeviceApNetworkTarget, val network: T, val source: String)
