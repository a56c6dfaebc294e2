/*
 * Holds which OTA bundle slots, current and pending, should be discarded.
 */
package com.syvinix.maiababywork.appota

data class OtaDiscardPlan(
  val dropCurrent: Boolean,
  val dropPending: Boolean,
) {
  val hasWork: Boolean get() = dropCurrent || dropPending
}
