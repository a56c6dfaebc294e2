/*
 * Registers the native view under the JavaScript name MaiaAssessmentMediaPipelineView and builds
 * each instance with the shared coordinator. When React drops a view, its texture is detached
 * before base cleanup runs. The sourceUri and paused props are declared so JavaScript can set
 * them, but their setters do nothing.
 */
package com.syvinix.maiababywork.assessment

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class MaiaAssessmentMediaPipelineViewManager(
  private val coordinator: AssessmentMediaPipelineCoordinator
) : SimpleViewManager<MaiaAssessmentMediaPipelineView>() {

  override fun getName(): String {
    return "MaiaAssessmentMediaPipelineView"
  }

  override fun createViewInstance(
    reactContext: ThemedReactContext
  ): MaiaAssessmentMediaPipelineView {
    return MaiaAssessmentMediaPipelineView(reactContext, coordinator)
  }

  override fun onDropViewInstance(view: MaiaAssessmentMediaPipelineView) {
    // The view calls dispose first, so the coordinator stops referring to its texture before the
    // base class drops it.
    view.dispose()
    super.onDropViewInstance(view)
  }

  @ReactProp(name = "sourceUri")
  fun setSourceUri(view: MaiaAssessmentMediaPipelineView, sourceUri: String?) {
    // Accepted but ignored.
  }

  @ReactProp(name = "paused", defaultBoolean = false)
  fun setPaused(view: MaiaAssessmentMediaPipelineView, paused: Boolean) {
    // Accepted but ignored.
  }
}
