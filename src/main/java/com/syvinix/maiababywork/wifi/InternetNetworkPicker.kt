/*
 * Chooses which non-AP network should carry internet traffic. isEligible filters the candidates,
 * score ranks the survivors, and pickIndex returns the winner's index, or null when none qualify.
 */
package com.syvinix.maiababywork.wifi

object InternetNetworkPicker {
  data class Candidate(
    val index: Int,
    val isAp: Boolean,
    val hasInternet: Boolean,
    val validated: Boolean,
    val cellular: Boolean,
    val wifi: Boolean,
    val usbOrEthernet: Boolean,
  )

  fun isUsableDefaultRoute(candidate: Candidate?): Boolean =
    candidate?.let(::isEligible) == true

  /**
   * On a tied score, maxByOrNull keeps the earliest candidate in list order.
   */
  fun pickIndex(candidates: List<Candidate>): Int? =
    candidates
      .filter { isEligible(it) }
      .maxByOrNull { score(it) }
      ?.index

  /**
   * If several flags are set, the first match wins, so a candidate flagged both cellular and wifi
   * is labelled "cellular".
   */
  fun transportLabel(candidate: Candidate): String = when {
    candidate.cellular -> "cellular"
    candidate.wifi -> "wifi"
    candidate.usbOrEthernet -> "ethernet"
    else -> "other"
  }

  // 设备 AP 网络绝不参与公网出口选择；其余有外网的网络需已校验，蜂窝可免校验。
  private fun isEligible(candidate: Candidate): Boolean =
    !candidate.isAp &&
      candidate.hasInternet &&
      (!candidate.usbOrEthernet || candidate.validated) &&
      (!candidate.wifi || candidate.validated || candidate.cellular) &&
      (candidate.validated || candidate.cellular)

  /**
   * Validation dominates the score. Validated wifi scores 120 and beats unvalidated cellular at
   * 30, while validated cellular at 130 beats validated wifi.
   */
  private fun score(candidate: Candidate): Int {
    var score = if (candidate.validated) 100 else 0
    score += when {
      candidate.cellular -> 30
      candidate.wifi -> 20
      candidate.usbOrEthernet -> 10
      else -> 0
    }
    return score
  }
}
