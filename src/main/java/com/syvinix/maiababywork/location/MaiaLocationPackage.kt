/*
 * Registers the location and place native modules and the place map view manager, so adding this
 * one package to the React host exposes all three.
 */
package com.syvinix.maiababywork.location

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MaiaLocationPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(MaiaLocationModule(context), MaiaPlaceModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(MaiaPlaceMapManager())
}
