/*
 * Hands React Native one UmengModule, built on the given ReactApplicationContext, each time
 * createNativeModules is called; this package adds no view managers.
 */
package com.syvinix.maiababywork.umeng

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class UmengPackage : ReactPackage {
  /**
   * Registers the Umeng analytics module.
   */
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(UmengModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
