/*
 * Maps a disconnect state string to whether the Wi-Fi association was released and whether a
 * system action is still needed; only "different-network" needs no system action.
 */
package com.syvinix.maiababywork.wifi

internal data class DeviceApDisconnectOutcome(
    /** True for "different-network", false for "associated", null for any
     * other state. */
    val wifiAssociationReleased: Boolean?,
    val needsSystemAction: Boolean,
) {
    companion object {
        /**
         * Matching is exact and case-sensitive, so an empty or unrecognized string falls to the
         * else branch, which still asks for a system action.
         */
        fun from(state: String): DeviceApDisconnectOutcome = when (state) {
            "different-network" -> DeviceApDisconnectOutcome(
                wifiAssociationReleased = true,
                needsSystemAction = false,
            )
            "associated" -> DeviceApDisconnectOutcome(
                wifiAssociationReleased = false,
                needsSystemAction = true,
            )
            else -> DeviceApDisconnectOutcome(
                wifiAssociationReleased = null,
                needsSystemAction = true,
            )
        }
    }
}
