package com.syvinix.maiababywork.assessment

import android.view.TextureView
import android.widget.FrameLayout
import com.facebook.react.uimanager.ThemedReactContext

class MaiaAssessmentMediaPipelineView(
  context: ThemedReactContext,
  private val coordinator: AssessmentMediaPipelineCoordinator
) : FrameLayout(context) {
  internal val textureView = TextureView(context).apply {
    layoutParams =
      LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT
      )
  }

  init {
    addView(textureView)
    // Each new view hands its texture to the shared coordinator as soon as it is built.
    coordinator.attachTextureView(textureView)
  }

  /**
   * Called when the view is dropped, so the coordinator stops using this texture.
   */
  internal fun dispose() {
    coordinator.detachTextureView(textureView)
  }
}
