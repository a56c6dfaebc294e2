/*
 * Lets code that takes a Boolean-returning function trigger the module's internet binding.
 */
package com.syvinix.maiababywork.wifi

/** 把 bindInternetNetworkIfNeeded 包装为无参回调。 */
internal class InternetBindTrigger(private val module: MaiaWifiModule) : () -> Boolean {
  override fun invoke(): Boolean = module.bindInternetNetworkIfNeeded()
}
