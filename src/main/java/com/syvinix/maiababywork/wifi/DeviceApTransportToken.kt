/*
 * Pairs an operation id with an owned route, keeping its network type parameter.
 */
package com.syvinix.maiababywork.wifi

data class DeviceApTransportToken<T>(val operationId: String, val route: DeviceApOwnedRoute<T>)
