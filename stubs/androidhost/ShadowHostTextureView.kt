// Stand-in for the hardware-accelerated TextureView (Robolectric never draws it, so its
// SurfaceTexture never exists): once the view is laid out at a size it gets its SurfaceTexture and
// the listener hears onSurfaceTextureAvailable / SizeChanged, as on a phone.
// ShadowHostSurfaceView: the same for SurfaceView (Robolectric's holder never has a Surface): once
// attached to a window its holder gets a Surface on a SurfaceTexture and its callbacks hear
// surfaceCreated / surfaceChanged, and surfaceDestroyed when it is detached.
package androidhost

import android.graphics.SurfaceTexture
import android.graphics.PixelFormat
import android.graphics.Rect
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSurfaceView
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

@Implements(SurfaceView::class)
class ShadowHostSurfaceView : ShadowSurfaceView() {
  @RealObject private lateinit var view: SurfaceView
  private val holder = Holder()

  @Implementation
  override fun getHolder(): SurfaceHolder = holder

  /** After the window's first layout the view's surface comes up; it goes when the view detaches. */
  @Implementation
  override fun onAttachedToWindow() {
    if (!holder.watching) view.addOnAttachStateChangeListener(holder).also { holder.watching = true }
    view.post {
      if (holder.current != null || !view.isAttachedToWindow) return@post
      val (width, height) = view.width.coerceAtLeast(1) to view.height.coerceAtLeast(1)
      holder.frame.set(0, 0, width, height)
      holder.current = Surface(SurfaceTexture(false).apply { setDefaultBufferSize(width, height) })
      holder.callbacks.forEach { it.surfaceCreated(holder) }
      holder.callbacks.forEach { it.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height) }
    }
  }

  private class Holder : SurfaceHolder, android.view.View.OnAttachStateChangeListener {
    var watching = false
    val callbacks = java.util.concurrent.CopyOnWriteArraySet<SurfaceHolder.Callback>()
    val frame = Rect()
    var current: Surface? = null

    override fun addCallback(callback: SurfaceHolder.Callback) { callbacks += callback }
    override fun removeCallback(callback: SurfaceHolder.Callback) { callbacks -= callback }
    override fun isCreating() = false
    @Deprecated("Deprecated in Java") override fun setType(type: Int) {}
    override fun setFixedSize(width: Int, height: Int) {}
    override fun setSizeFromLayout() {}
    override fun setFormat(format: Int) {}
    override fun setKeepScreenOn(screenOn: Boolean) {}
    override fun lockCanvas() = null
    override fun lockCanvas(dirty: Rect?) = null
    override fun unlockCanvasAndPost(canvas: android.graphics.Canvas?) {}
    override fun getSurfaceFrame() = frame
    override fun getSurface() = current
    override fun onViewAttachedToWindow(view: android.view.View) {}
    override fun onViewDetachedFromWindow(view: android.view.View) {
      val surface = current ?: return
      callbacks.forEach { it.surfaceDestroyed(this) }
      current = null
      surface.release()
    }
  }
}
