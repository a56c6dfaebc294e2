/*
 * Adds only a view manager, a new DeviceLivePlayerManager on each createViewManagers call, and no
 * native modules, so JS reaches the player as a native view and not through a module.
 */
package com.syvinix.maiababywork.deviceliveplayer

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class DeviceLivePlayerPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    emptyList()

  /**
   * Registers the device live player view manager.
   */
  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(DeviceLivePlayerManager())
}
