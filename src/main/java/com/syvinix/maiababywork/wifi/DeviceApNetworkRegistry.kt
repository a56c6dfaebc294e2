/*
 * Holds a target, an optional SSID-scoped operation claim and one route, each changed under the
 * instance lock, while @Volatile fields let unlocked reads see the latest values. begin() sets the
 * target, publish() attaches a route to it, and transportToken() exposes that route only while it
 * still matches both.
 */
package com.syvinix.maiababywork.wifi

/**
 * Records one SSID-specific operation claim, the current target and one
 * accepted route for that same target.
 */
internal class DeviceApNetworkRegistry<T> {
    @Volatile var target: DeviceApNetworkTarget? = null; private set
    @Volatile var operation: DeviceApOperationClaim? = null; private set
    @Volatile var route: DeviceApOwnedRoute<T>? = null; private set

    @Synchronized fun claim(id: String, ssid: String) { operation = DeviceApOperationClaim(id, ssid) }

    @Synchronized fun begin(owner: Long, ssid: String) {
        val next = DeviceApNetworkTarget(owner, ssid)
        // Calling begin() again with the same owner and SSID keeps the route; a new owner or SSID
        // drops it.
        if (next != target) route = null
        target = next
    }

    /** Returns false without a target, for another target, or for an operation on another SSID. */
    @Synchronized fun publish(
        owner: Long,
        ssid: String,
        network: T,
        source: String,
    ): Boolean {
        val activeTarget = target ?: return false
        if (activeTarget != DeviceApNetworkTarget(owner, ssid)) return false
        val activeOperation = operation
        // A claim on another SSID blocks publishing, and with no claim publishing is allowed.
        if (activeOperation?.ssid != null && activeOperation.ssid != ssid) return false
        route = DeviceApOwnedRoute(activeTarget, network, source)
        return true
    }

    @Synchronized fun clearNetwork(network: T) {
        if (route?.network == network) route = null
    }

    @Synchronized fun clear() {
        route = null
        target = null
        operation = null
    }

    @Synchronized fun transportToken(): DeviceApTransportToken<T>? {
        return route?.takeIf { it.target == target }?.let {
            val activeOperation = operation
            if (activeOperation != null && activeOperation.ssid != it.target.ssid) {
                return null
            }
            // Without a claim the token id falls back to the owner, so owner 7 gives "native-7".
            DeviceApTransportToken(
                activeOperation?.id ?: "native-${it.target.owner}",
                it,
            )
        }
    }
}
