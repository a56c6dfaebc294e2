// Stand-in for the phone's hardware "video/avc" decoder behind MediaCodec (Robolectric's codec only
// copies buffers): it takes SPS/PPS from csd-0/csd-1 and decodes each queued access unit with
// HostH264; releasing an output buffer with render=true draws the picture to the configured
// surface (HostSurfaces) and reports it to the OnFrameRenderedListener on its handler, in the
// synchronous and the callback (setCallback) mode alike. Other codecs keep Robolectric's behaviour.
// ShadowHostMediaCodecList: the phone's codec list, which names that decoder.
package androidhost

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecList
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@Implements(MediaCodec::class)
class ShadowHostMediaCodec : ShadowMediaCodec() {
  @RealObject private lateinit var codec: MediaCodec
  private var avc = false
  private var surface: Surface? = null
  private val h264 = HostH264()
  private val decoded = ConcurrentLinkedQueue<Pair<Long, HostPicture?>>()
  private var listener: MediaCodec.OnFrameRenderedListener? = null
  private var listenerHandler: Handler? = null

  @Implementation
  override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
    avc = !encoder && name == (if (nameIsType) "video/avc" else ShadowHostMediaCodecList.AVC_DECODER)
    // The hardware decoder takes access units as large as the app's max input size.
    if (avc) addDecoder(name, CodecConfig(4 shl 20, 64) { _, _ -> })
    super.__constructor__(name, nameIsType, encoder)
  }

  @Implementation
  override fun native_configure(keys: Array<String>?, values: Array<Any>?, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
    configure(keys, values, surface)
    super.native_configure(keys, values, surface, crypto, flags)
  }

  @Implementation
  override fun native_configure(keys: Array<String>?, values: Array<Any>?, surface: Surface?, crypto: MediaCrypto?, descrambler: Any?, flags: Int) {
    configure(keys, values, surface)
    super.native_configure(keys, values, surface, crypto, descrambler, flags)
  }

  /** Takes the surface and the parameter sets in csd-0 / csd-1, as the hardware decoder does. */
  private fun configure(keys: Array<String>?, values: Array<Any>?, surface: Surface?) {
    this.surface = surface
    if (!avc) return
    keys.orEmpty().forEachIndexed { index, key ->
      val csd = values?.getOrNull(index) as? ByteBuffer
      if (key.startsWith("csd-") && csd != null) h264.decode(ByteArray(csd.remaining()) { csd.get(csd.position() + it) })
    }
  }

  @Implementation
  protected fun setOnFrameRenderedListener(listener: MediaCodec.OnFrameRenderedListener?, handler: Handler?) {
    this.listener = listener
    this.listenerHandler = handler ?: Handler(Looper.myLooper() ?: Looper.getMainLooper())
  }

  @Implementation
  override fun native_queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
    if (avc) {
      val buffer = getBuffer(true, index) as ByteBuffer
      val unit = ByteArray(size) { buffer.get(offset + it) }
      val picture = try {
        h264.decode(unit)
      } catch (error: RuntimeException) {
        throw IllegalStateException("video/avc decode failed: ${error.message}", error)
      }
      decoded.add(presentationTimeUs to picture)
    }
    super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags)
  }

  @Implementation
  override fun native_flush() {
    decoded.clear()
    super.native_flush()
  }

  /** Releasing at a render time draws the picture as release(index, true) does. */
  @Implementation
  override fun releaseOutputBuffer(index: Int, renderTimestampNs: Long) {
    super.releaseOutputBuffer(index, renderTimestampNs)
    render(true)
  }

  @Implementation
  override fun releaseOutputBuffer(index: Int, render: Boolean) {
    super.releaseOutputBuffer(index, render)
    render(render)
  }

  private fun render(render: Boolean) {
    val (pts, picture) = decoded.poll() ?: return
    val target = surface
    if (!avc || !render || picture == null || target == null) return
    HostSurfaces.post(target, picture)
    val heard = listener ?: return
    listenerHandler?.post { heard.onFrameRendered(codec, pts, System.nanoTime()) }
  }
}

/** Robolectric's codec list (ShadowMediaCodecList.addCodec) with the phone's "video/avc" decoder. */
@Implements(MediaCodecList::class)
class ShadowHostMediaCodecList {
  companion object {
    /** The name the phone's list gives the hardware "video/avc" decoder. */
    const val AVC_DECODER = "c2.host.avc.decoder"

    @JvmStatic
    @Implementation
    fun native_getCodecCount(): Int = codecs().size

    @JvmStatic
    @Implementation
    fun getNewCodecInfoAt(index: Int): MediaCodecInfo = codecs()[index]

    @JvmStatic
    @Implementation
    fun native_getGlobalSettings(): Map<String, Any> = HashMap()

    @Suppress("UNCHECKED_CAST")
    private fun codecs(): List<MediaCodecInfo> {
      val codecs = ShadowMediaCodecList::class.java.getDeclaredField("mediaCodecInfos")
        .apply { isAccessible = true }.get(null) as List<MediaCodecInfo>
      if (codecs.none { it.name == AVC_DECODER }) ShadowMediaCodecList.addCodec(avcDecoder())
      return codecs
    }

    private fun avcDecoder(): MediaCodecInfo {
      val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1088)
      val levels = listOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline)
        .map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel41 } }
      val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
        .setProfileLevels(levels.toTypedArray())
        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
      return MediaCodecInfoBuilder.newBuilder().setName(AVC_DECODER).setIsHardwareAccelerated(true)
        .setIsVendor(true).setCapabilities(caps).build()
    }
  }
}
