/*
 * Decides whether a stored OTA bundle record still fits the installed native build. A record is
 * stale when its recorded native build code is blank or differs from the current one, when its
 * bundle build code is blank, or when both codes parse as Long and the bundle's is lower.
 * planDiscard applies this test to the current and pending slots and returns the verdicts as an
 * OtaDiscardPlan.
 */
package com.syvinix.maiababywork.appota

object AppOtaNativeShell {
  const val KEY = "native_build_code"

  fun matches(recordedNativeBuildCode: String?, currentNativeBuildCode: String): Boolean {
    // A null or blank recorded code never matches, even when the current code is blank too.
    val recorded = recordedNativeBuildCode?.takeIf { it.isNotBlank() } ?: return false
    return recorded == currentNativeBuildCode
  }

  fun isBundleOlderThanShell(
    bundleBuildCode: String?,
    nativeBuildCode: String,
  ): Boolean {
    val bundle = bundleBuildCode?.trim()?.takeIf { it.isNotBlank() } ?: return false
    val native = nativeBuildCode.trim()
    val bundleNumeric = bundle.toLongOrNull()
    val nativeNumeric = native.toLongOrNull()
    // Only numeric codes can be ordered. For example, "105" against "110" gives true, while
    // "1.0.5" against "110" gives false, so a non-numeric bundle code is never treated as older.
    if (bundleNumeric != null && nativeNumeric != null) {
      return bundleNumeric < nativeNumeric
    }
    return false
  }

  fun isRecordStale(
    recordedNativeBuildCode: String?,
    bundleBuildCode: String?,
    currentNative: String,
  ): Boolean {
    if (!matches(recordedNativeBuildCode, currentNative)) return true
    val bundle = bundleBuildCode?.takeIf { it.isNotBlank() } ?: return true
    return isBundleOlderThanShell(bundle, currentNative)
  }

  /**
   * A slot is judged only when it is present, so an absent slot is never marked for dropping.
   */
  fun planDiscard(
    currentRecordedNative: String?,
    currentBundleBuildCode: String?,
    pendingRecordedNative: String?,
    pendingBundleBuildCode: String?,
    hasCurrent: Boolean,
    hasPending: Boolean,
    currentNative: String,
  ): OtaDiscardPlan =
    OtaDiscardPlan(
      dropCurrent =
        hasCurrent &&
          isRecordStale(
            currentRecordedNative,
            currentBundleBuildCode,
            currentNative,
          ),
      dropPending =
        hasPending &&
          isRecordStale(
            pendingRecordedNative,
            pendingBundleBuildCode,
            currentNative,
          ),
    )
}
