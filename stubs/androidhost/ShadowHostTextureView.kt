// Stand-in for the hardware-accelerated TextureView (Robolectric never draws it, so its
// SurfaceTexture never exists): once the view is laid out at a size it gets its SurfaceTexture and
// the listener hears onSurfaceTextureAvailable / SizeChanged, as on a phone.
package androidhost

import android.graphics.SurfaceTexture
import android.view.TextureView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTextureView

@Implements(TextureView::class)
class ShadowHostTextureView : ShadowTextureView() {
  @RealObject private lateinit var view: TextureView

  @Implementation
  protected fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
    if (width <= 0 || height <= 0) return
    val field = TextureView::class.java.getDeclaredField("mSurface").apply { isAccessible = true }
    val existing = field.get(view) as SurfaceTexture?
    if (existing != null) return view.surfaceTextureListener?.onSurfaceTextureSizeChanged(existing, width, height) ?: Unit
    val texture = SurfaceTexture(false)
    texture.setDefaultBufferSize(width, height)
    field.set(view, texture)
    view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, width, height)
  }
}
