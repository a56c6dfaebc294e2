// Stand-in for the phone's graphics buffers behind a SurfaceTexture (Robolectric has none): the
// last picture a decoder rendered to a surface, kept per SurfaceTexture so that PixelCopy reads
// what the decoder drew.
package androidhost

import android.graphics.SurfaceTexture
import android.view.Surface
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurface

object HostSurfaces {
  private val pictures = ConcurrentHashMap<String, HostPicture>()

  /** The SurfaceTexture a Surface was made from, by its name (Surface names itself after it). */
  fun key(surface: Surface): String =
    (Shadow.extract<Any>(surface) as? ShadowSurface)?.surfaceTexture?.let(SurfaceTexture::toString)
      ?: Surface::class.java.getDeclaredField("mName").apply { isAccessible = true }.get(surface) as String

  fun post(surface: Surface, picture: HostPicture) { pictures[key(surface)] = picture }

  fun latest(surface: Surface): HostPicture? = pictures[key(surface)]
}
