/*
 * Lets code that takes a plain function ask the module for cellular keepalive.
 */
package com.syvinix.maiababywork.wifi

/** 把 requestCellularKeepalive 包装为无参回调。 */
internal class CellularKeepaliveTrigger(private val module: MaiaWifiModule) : () -> Unit {
  override fun invoke() {
    module.requestCellularKeepalive()
  }
}
