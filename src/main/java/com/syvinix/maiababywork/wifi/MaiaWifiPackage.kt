/*
 * Hands React Native two modules, MaiaWifiModule and DeviceApWebSocketModule, each built on the
 * same ReactApplicationContext on every createNativeModules call; this package adds no view
 * managers.
 */
package com.syvinix.maiababywork.wifi

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MaiaWifiPackage : ReactPackage {
  /**
   * Registers the Wi-Fi module and the device AP WebSocket module.
   */
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(MaiaWifiModule(context), DeviceApWebSocketModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
