/*
 * Registers nothing with React Native: both lists are empty. Adding this package to the list
 * changes no module or view name that JS can see.
 */
package com.syvinix.maiababywork.devtools

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MaiaDevtoolsFabPackage : ReactPackage {
  /**
   * Holds no modules yet: nothing in the app names one.
   */
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    emptyList()

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
