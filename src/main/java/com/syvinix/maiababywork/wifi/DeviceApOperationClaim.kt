/*
 * Pairs an operation id string with the SSID that the operation names.
 */
package com.syvinix.maiababywork.wifi

data class DeviceApOperationClaim(val id: String, val ssid: String)
