/*
 * Hands React Native one AppOtaModule, built on the given ReactApplicationContext, each time
 * createNativeModules is called; the package adds no view managers.
 */
package com.syvinix.maiababywork.appota

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class AppOtaPackage : ReactPackage {
  /**
   * Registers the OTA update module.
   */
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(AppOtaModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
