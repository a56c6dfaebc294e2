/*
 * Hands React Native one MaiaPcmRecorderModule, built on the given ReactApplicationContext, each
 * time createNativeModules is called; this package adds no view managers.
 */
package com.syvinix.maiababywork.pcm

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MaiaPcmRecorderPackage : ReactPackage {
  /**
   * Registers the PCM recorder module.
   */
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(MaiaPcmRecorderModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
