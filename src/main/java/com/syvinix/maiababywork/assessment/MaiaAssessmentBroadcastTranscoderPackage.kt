/*
 * Hands React Native one MaiaAssessmentBroadcastTranscoderModule, built on the given
 * ReactApplicationContext, each time createNativeModules is called; no view managers are added, so
 * JS reaches the transcoder only as a native module.
 */
package com.syvinix.maiababywork.assessment

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MaiaAssessmentBroadcastTranscoderPackage : ReactPackage {
  /**
   * Registers the broadcast audio transcoder module.
   */
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(MaiaAssessmentBroadcastTranscoderModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
