/*
 * Connects the native module and the view manager to one shared coordinator, so a pipeline
 * prepared from JavaScript and a texture from a rendered view meet in the same object. Both
 * factory methods go through getOrCreateCoordinator, which is synchronized: the first call builds
 * the coordinator and every later call returns the cached one. The coordinator reports events
 * through a lambda that forwards them to JavaScript only while a React instance is active.
 */
package com.syvinix.maiababywork.assessment

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.ViewManager

class MaiaAssessmentMediaPipelinePackage : ReactPackage {
  /**
   * This field is set only by the first getOrCreateCoordinator call and is never reset here, so
   * later calls reuse the coordinator built with the first context.
   */
  private var coordinator: AssessmentMediaPipelineCoordinator? = null

  override fun createNativeModules(
    reactContext: ReactApplicationContext
  ): List<NativeModule> {
    return listOf(
      MaiaAssessmentMediaPipelineModule(
        reactContext,
        getOrCreateCoordinator(reactContext)
      )
    )
  }

  override fun createViewManagers(
    reactContext: ReactApplicationContext
  ): List<ViewManager<*, *>> {
    return listOf(
      MaiaAssessmentMediaPipelineViewManager(getOrCreateCoordinator(reactContext))
    )
  }

  @Synchronized
  private fun getOrCreateCoordinator(
    reactContext: ReactApplicationContext
  ): AssessmentMediaPipelineCoordinator {
    coordinator?.let {
      return it
    }

    return AssessmentMediaPipelineCoordinator(
      reactContext.applicationContext,
      emitEvent = { event ->
        if (reactContext.hasActiveReactInstance()) {
          reactContext
            .getJSModule(
              DeviceEventManagerModule.RCTDeviceEventEmitter::class
                .java
            )
            .emit(
              MaiaAssessmentMediaPipelineModule.EVENT_MEDIA,
              event
            )
        }
      }
    ).also { created ->
      coordinator = created
    }
  }
}
