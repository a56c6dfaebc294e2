package com.syvinix.maiababywork.wifi

import android.net.Network
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Keeps explicit AP ownership and connected-route evidence separate.
 */
object ApNetworkHolder {
    private val registry = DeviceApNetworkRegistry<Network>()
    private val ownershipListeners = CopyOnWriteArraySet<() -> Unit>()
    val target: DeviceApNetworkTarget? get() = registry.target
    val operation: DeviceApOperationClaim? get() = registry.operation
    /**
     * Reads through transportToken, so a stored route for an old target, or one whose SSID differs
     * from the operation claim, reads as null here.
     */
    val route: DeviceApOwnedRoute<Network>? get() = registry.transportToken()?.route
    val apNetwork: Network? get() = route?.network
    val transportToken: DeviceApTransportToken<Network>? get() = registry.transportToken()

    /** True only if the given token equals the current transport token. */
    fun owns(token: DeviceApTransportToken<Network>): Boolean = transportToken == token

    /** Registers a listener for ownership changes; the returned function unregisters it. */
    fun observeOwnership(listener: () -> Unit): () -> Unit {
        ownershipListeners += listener
        return { ownershipListeners -= listener }
    }

    /**
     * Listeners run synchronously on the calling thread; the copy-on-write set lets a listener
     * unregister itself while being notified.
     */
    private fun changed() { ownershipListeners.forEach { it() } }

    fun claim(id: String, ssid: String) { registry.claim(id, ssid); changed() }
    fun begin(owner: Long, ssid: String) { registry.begin(owner, ssid); changed() }

    /** Returns whether this route was accepted for the current owner. */
    fun publish(owner: Long, ssid: String, network: Network, source: String): Boolean {
        val accepted = registry.publish(owner, ssid, network, source)
        // Rejected publishes leave state unchanged, so listeners are not notified.
        if (accepted) changed()
        return accepted
    }

    /**
     * Notifies even when the network was not the current route.
     */
    fun clearNetwork(network: Network) { registry.clearNetwork(network); changed() }
    fun clear() { registry.clear(); cellularNetwork = null; internetNetwork = null; changed() }

    // Held separately from the AP route; cleared together with it in clear().
    @Volatile var cellularNetwork: Network? = null
    @Volatile var internetNetwork: Network? = null
}
