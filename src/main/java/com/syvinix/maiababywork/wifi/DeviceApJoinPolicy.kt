/*
 * Decides from a plain Snapshot of device facts which path to use to join the Device AP and
 * whether to kick the home station; describe() puts the inputs and both decisions into one
 * key=value string.
 */
package com.syvinix.maiababywork.wifi

/** Deterministic Device AP join policy without Android framework types. */
internal object DeviceApJoinPolicy {
    enum class JoinPath { SPECIFIER, PRIMARY, SYSTEM_ACTION }
    data class Snapshot(
        val sdkInt: Int,
        val specifierAlreadyFailed: Boolean,
        val localOnlyConcurrencySupported: Boolean,
        val hasExternalDisplay: Boolean,
        val hasUsbOrEthernet: Boolean,
        val hasValidatedHomeWifi: Boolean,
    )
    /**
     * Order matters: below SDK 29 PRIMARY is chosen even if specifierAlreadyFailed is true, while
     * SDK 33 with a failed specifier yields SYSTEM_ACTION.
     */
    fun joinPath(snapshot: Snapshot): JoinPath = when {
        snapshot.sdkInt < 29 -> JoinPath.PRIMARY
        !snapshot.specifierAlreadyFailed -> JoinPath.SPECIFIER
        else -> JoinPath.SYSTEM_ACTION
    }
    fun shouldPreserveHomeWifiForCast(snapshot: Snapshot): Boolean =
        snapshot.hasExternalDisplay &&
            snapshot.hasValidatedHomeWifi &&
            !snapshot.hasUsbOrEthernet
    /**
     * Kicks only on the PRIMARY path, and not when there is an external display and validated home
     * Wi-Fi with no USB or Ethernet.
     */
    fun shouldKickHomeSta(snapshot: Snapshot): Boolean =
        joinPath(snapshot) == JoinPath.PRIMARY &&
            !shouldPreserveHomeWifiForCast(snapshot)

    fun describe(snapshot: Snapshot): String {
        val path = joinPath(snapshot)
        return "path=$path sdk=${snapshot.sdkInt} dualSta=${snapshot.localOnlyConcurrencySupported} " +
            "display=${snapshot.hasExternalDisplay} usb=${snapshot.hasUsbOrEthernet} " +
            "homeWifi=${snapshot.hasValidatedHomeWifi} " +
            "specifierFailed=${snapshot.specifierAlreadyFailed} kick=${shouldKickHomeSta(snapshot)}"
    }
}
