package com.syvinix.maiababywork.wifi

/**
 * Tracks the current connection attempt number and an optional external
 * owner id. invalidate() starts a new attempt and drops the owner.
 */
internal class DeviceApConnectionAttempt {
    var current: Long = 0L
        private set
    private var externalOwner: String? = null

    fun claim(externalId: String?) { externalOwner = externalId }
    /**
     * With no owner claimed, no id matches.
     */
    fun isOwnedBy(externalId: String) = externalOwner == externalId

    /**
     * Every earlier attempt number then fails isCurrent.
     */
    fun invalidate() {
        current++
        externalOwner = null
    }
    fun isCurrent(attempt: Long) = attempt == current
}
