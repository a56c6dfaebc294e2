/*
 * Forwards Wi-Fi scan-results broadcasts to the module, ignoring other actions and null intents,
 * using the WifiManager given at construction.
 */
package com.syvinix.maiababywork.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager

internal class WifiScanResultsReceiver(
  private val module: MaiaWifiModule,
  private val wifiManager: WifiManager
) : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    if (intent?.action != WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) return
    module.deliverScanResults(wifiManager)
  }
}
