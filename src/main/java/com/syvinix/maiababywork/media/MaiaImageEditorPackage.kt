/*
 * Hands React Native one MaiaImageEditorModule, built on the given ReactApplicationContext, each
 * time createNativeModules is called; this package adds no view managers.
 */
package com.syvinix.maiababywork.media

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MaiaImageEditorPackage : ReactPackage {
  /**
   * Registers the image editor module.
   */
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(MaiaImageEditorModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
