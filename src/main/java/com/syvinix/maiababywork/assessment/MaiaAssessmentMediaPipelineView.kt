package com.syvinix.maiababywork.assessment

import android.graphics.SurfaceTexture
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
    // Each new view hands its texture to the shared coordinator as soon as it is built, and again
    // once its SurfaceTexture exists, because the decoder only binds an available texture.
    coordinator.attachTextureView(textureView)
    textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
      override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) =
        coordinator.attachTextureView(textureView)
      override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
      override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true
      override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
    }
  }

  /**
   * Called when the view is dropped, so the coordinator stops using this texture.
   */
  internal fun dispose() {
    coordinator.detachTextureView(textureView)
  }
}
