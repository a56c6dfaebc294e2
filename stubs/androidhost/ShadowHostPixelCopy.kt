// Stand-in for PixelCopy reading a Surface (Robolectric reads only window and ImageReader
// surfaces): copies the picture last rendered to the surface's SurfaceTexture (see HostSurfaces),
// scaled to the destination bitmap; ERROR_SOURCE_NO_DATA when nothing was rendered. It replaces
// Robolectric's ShadowPixelCopy; the app reads only Surfaces.
package androidhost

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.view.PixelCopy
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PixelCopy::class)
class ShadowHostPixelCopy {
  companion object {
    @JvmStatic
    @Implementation
    fun request(
      source: Surface,
      srcRect: Rect?,
      dest: Bitmap,
      listener: PixelCopy.OnPixelCopyFinishedListener,
      handler: Handler,
    ) {
      val picture = HostSurfaces.latest(source)
      val result =
        if (picture == null) PixelCopy.ERROR_SOURCE_NO_DATA
        else {
          // Pixels are scaled and set, not drawn: Robolectric's default (LEGACY) Canvas draws no pixels.
          val bitmap = Bitmap.createBitmap(picture.argb, picture.width, picture.height, Bitmap.Config.ARGB_8888)
          val region = srcRect?.let { Bitmap.createBitmap(bitmap, it.left, it.top, it.width(), it.height()) } ?: bitmap
          val pixels = IntArray(dest.width * dest.height)
          Bitmap.createScaledBitmap(region, dest.width, dest.height, true).getPixels(pixels, 0, dest.width, 0, 0, dest.width, dest.height)
          dest.setPixels(pixels, 0, dest.width, 0, 0, dest.width, dest.height)
          PixelCopy.SUCCESS
        }
      handler.post { listener.onPixelCopyFinished(result) }
    }
  }
}
