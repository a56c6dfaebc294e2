/*
 * Hands React Native two modules, MaiaSystemSettingsModule and MaiaTypographyMetricsModule, both
 * built on the same ReactApplicationContext on each createNativeModules call; this package adds no
 * view managers.
 */
package com.syvinix.maiababywork.system

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MaiaSystemSettingsPackage : ReactPackage {
  /**
   * Registers the system settings and typography metrics modules.
   */
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(MaiaSystemSettingsModule(context), MaiaTypographyMetricsModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
