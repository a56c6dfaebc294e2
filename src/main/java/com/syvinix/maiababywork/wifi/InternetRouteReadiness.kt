/*
 * Queues callers waiting for an internet route and settles each one once, as ready or failed.
 * awaitReady first tries tryBind. On success it readies every queued waiter and the caller.
 * Otherwise it queues the caller with the current owner and schedules a timeout. It calls
 * requestNetwork only for the first waiter of that owner. onNetworkChanged retries the bind,
 * onOwnerChanged fails waiters from another owner, and cancelAll releases everyone. A waiter is
 * removed before its callback runs, so late timeouts and repeated events do nothing.
 */
package com.syvinix.maiababywork.wifi

internal class InternetRouteReadiness<Owner>(
  private val timeoutMs: Long,
  private val currentOwner: () -> Owner?,
  private val tryBind: () -> Boolean,
  private val requestNetwork: () -> Unit,
  private val scheduleTimeout: (Long, () -> Unit) -> () -> Unit
) {
  enum class Failure {
    UNAVAILABLE,
    SESSION_CHANGED,
    RELEASED,
    BIND_FAILED
  }

  private class Pending<Owner>(
    val owner: Owner?,
    val onReady: () -> Unit,
    val onFailure: (Failure, Exception?) -> Unit,
    var cancelTimeout: (() -> Unit)? = null
  )

  /**
   * Insertion-ordered, so waiters are settled in the order they arrived.
   */
  private val pending = linkedSetOf<Pending<Owner>>()

  val isWaiting: Boolean
    get() = pending.isNotEmpty()

  fun awaitReady(onReady: () -> Unit, onFailure: (Failure, Exception?) -> Unit) {
    // Fails waiters of an earlier owner before this caller joins.
    onOwnerChanged()
    val owner = currentOwner()
    try {
      if (tryBind()) {
        resolvePending()
        onReady()
        return
      }
    } catch (error: Exception) {
      onFailure(Failure.BIND_FAILED, error)
      return
    }
    if (owner == null) {
      onFailure(Failure.UNAVAILABLE, null)
      return
    }
    // Later waiters for the same owner share the earlier network request.
    val shouldRequestNetwork = pending.none { it.owner == owner }
    val request = Pending<Owner>(owner, onReady, onFailure)
    pending.add(request)
    request.cancelTimeout = scheduleTimeout(timeoutMs) {
      if (request in pending) {
        // One last bind attempt; if it succeeds, this request resolves as ready and the fail below
        // becomes a no-op.
        onNetworkChanged()
        fail(request, Failure.UNAVAILABLE)
      }
    }
    if (shouldRequestNetwork) {
      try {
        requestNetwork()
      } catch (error: Exception) {
        fail(request, Failure.BIND_FAILED, error)
      }
    }
  }

  fun onNetworkChanged() {
    onOwnerChanged()
    if (!isWaiting) return
    try {
      if (!tryBind()) return
    } catch (error: Exception) {
      pending.toList().forEach { fail(it, Failure.BIND_FAILED, error) }
      return
    }
    resolvePending()
  }

  private fun resolvePending() {
    // Iterates a copy, because callbacks may re-enter and change pending.
    pending.toList().forEach { request ->
      if (pending.remove(request)) {
        request.cancelTimeout?.invoke()
        request.onReady()
      }
    }
  }

  fun onOwnerChanged() {
    val owner = currentOwner()
    pending.toList().filter { it.owner != owner }.forEach { fail(it, Failure.SESSION_CHANGED) }
  }

  fun cancelAll() {
    pending.toList().forEach { fail(it, Failure.RELEASED) }
  }

  private fun fail(request: Pending<Owner>, failure: Failure, error: Exception? = null) {
    if (!pending.remove(request)) return
    request.cancelTimeout?.invoke()
    request.onFailure(failure, error)
  }
}
