// Stand-in for the phone's hardware H.264 decoder behind MediaCodec "video/avc" (Robolectric has
// no decoder): decodes Baseline CAVLC intra pictures whose macroblocks are I_PCM, which is what the
// camera stand-in's test streams carry; any other macroblock type is reported as unsupported.
package androidhost

/** One decoded picture: ARGB pixels, width x height. */
class HostPicture(val width: Int, val height: Int, val argb: IntArray)

class HostH264 {
  private class Sps(val log2FrameNum: Int, val pocType: Int, val log2PocLsb: Int, val widthMbs: Int, val heightMbs: Int)
  private class Pps(val bottomFieldPoc: Boolean, val deblockingControl: Boolean, val redundantPicCnt: Boolean)

  private var sps: Sps? = null
  private var pps: Pps? = null

  /** Decodes the Annex-B access unit; returns the picture of its slices, or null without one. */
  fun decode(annexB: ByteArray): HostPicture? {
    var picture: IntArray? = null
    nalUnits(annexB).forEach { nal ->
      val bits = Bits(unescape(nal))
      val header = bits.u(8)
      when (header and 0x1F) {
        7 -> sps = parseSps(bits)
        8 -> pps = parsePps(bits)
        1, 5 -> {
          val s = checkNotNull(sps) { "slice before SPS" }
          val frame = picture ?: IntArray(s.widthMbs * s.heightMbs * 256).also { picture = it }
          slice(bits, header, s, checkNotNull(pps) { "slice before PPS" }, frame)
        }
      }
    }
    val s = sps ?: return null
    // The size is always whole macroblocks, because frame cropping is never read, so a 1080-line
    // stream comes out 1088 lines high; MediaCodec reports the cropped size.
    return picture?.let { HostPicture(s.widthMbs * 16, s.heightMbs * 16, it) }
  }

  private fun parseSps(b: Bits): Sps {
    val profile = b.u(8); b.u(16); b.ue()
    if (profile in setOf(100, 110, 122, 244, 44, 83, 86, 118, 128)) {
      require(b.ue() == 1) { "only 4:2:0 is supported" }
      b.ue(); b.ue(); b.u(1)
      require(b.u(1) == 0) { "scaling matrices are not supported" }
    }
    val log2FrameNum = b.ue() + 4
    val pocType = b.ue()
    var log2PocLsb = 0
    when (pocType) {
      0 -> log2PocLsb = b.ue() + 4
      1 -> error("pic_order_cnt_type 1 is not supported")
    }
    b.ue(); b.u(1)
    val widthMbs = b.ue() + 1
    val heightMbs = b.ue() + 1
    require(b.u(1) == 1) { "interlaced streams are not supported" }
    return Sps(log2FrameNum, pocType, log2PocLsb, widthMbs, heightMbs)
  }

  private fun parsePps(b: Bits): Pps {
    b.ue(); b.ue()
    require(b.u(1) == 0) { "CABAC is not supported" }
    val bottomFieldPoc = b.u(1) == 1
    require(b.ue() == 0) { "slice groups are not supported" }
    b.ue(); b.ue(); b.u(1); b.u(2); b.se(); b.se(); b.se()
    val deblocking = b.u(1) == 1
    b.u(1)
    return Pps(bottomFieldPoc, deblocking, b.u(1) == 1)
  }

  private fun slice(b: Bits, header: Int, s: Sps, p: Pps, frame: IntArray) {
    var mb = b.ue()
    // Baseline P slices, which any AVC decoder decodes, make this stub throw.
    require(b.ue() % 5 == 2) { "only I slices are supported" }
    b.ue(); b.u(s.log2FrameNum)
    val idr = header and 0x1F == 5
    if (idr) b.ue()
    if (s.pocType == 0) { b.u(s.log2PocLsb); if (p.bottomFieldPoc) b.se() }
    if (p.redundantPicCnt) b.ue()
    if (header shr 5 != 0) {
      if (idr) b.u(2) else require(b.u(1) == 0) { "memory management operations are not supported" }
    }
    b.se()
    if (p.deblockingControl && b.ue() != 1) { b.se(); b.se() }
    val width = s.widthMbs * 16
    while (mb < s.widthMbs * s.heightMbs && b.moreData()) {
      val type = b.ue()
      // Intra-predicted macroblocks, also Baseline, throw here; only I_PCM macroblocks are
      // decoded.
      require(type == 25) { "macroblock type $type is not supported (I_PCM only)" }
      b.align()
      val luma = IntArray(256) { b.u(8) }
      val cb = IntArray(64) { b.u(8) }
      val cr = IntArray(64) { b.u(8) }
      val x0 = mb % s.widthMbs * 16
      val y0 = mb / s.widthMbs * 16
      for (y in 0 until 16) for (x in 0 until 16) {
        val c = (y / 2) * 8 + x / 2
        frame[(y0 + y) * width + x0 + x] = argb(luma[y * 16 + x], cb[c], cr[c])
      }
      mb++
    }
  }

  private fun argb(y: Int, u: Int, v: Int): Int {
    val c = 1.164 * (y - 16)
    val r = (c + 1.596 * (v - 128)).toInt().coerceIn(0, 255)
    val g = (c - 0.391 * (u - 128) - 0.813 * (v - 128)).toInt().coerceIn(0, 255)
    val bl = (c + 2.018 * (u - 128)).toInt().coerceIn(0, 255)
    return (0xFF shl 24) or (r shl 16) or (g shl 8) or bl
  }

  private fun nalUnits(stream: ByteArray): List<ByteArray> {
    val starts = mutableListOf<Int>()
    var i = 0
    while (i + 2 < stream.size) {
      if (stream[i].toInt() == 0 && stream[i + 1].toInt() == 0 && stream[i + 2].toInt() == 1) { starts += i + 3; i += 3 } else i++
    }
    return starts.mapIndexed { n, from ->
      var end = if (n + 1 < starts.size) starts[n + 1] - 3 else stream.size
      while (end > from && stream[end - 1].toInt() == 0) end--
      stream.copyOfRange(from, end)
    }.filter { it.isNotEmpty() }
  }

  private fun unescape(nal: ByteArray): ByteArray {
    val out = java.io.ByteArrayOutputStream(nal.size)
    var zeros = 0
    for (byte in nal) {
      if (zeros >= 2 && byte.toInt() == 3) { zeros = 0; continue }
      out.write(byte.toInt())
      zeros = if (byte.toInt() == 0) zeros + 1 else 0
    }
    return out.toByteArray()
  }

  private class Bits(private val data: ByteArray) {
    private var pos = 0
    fun u(n: Int): Int {
      var v = 0
      repeat(n) {
        require(pos < data.size * 8) { "H.264 bitstream ended early" }
        v = (v shl 1) or ((data[pos shr 3].toInt() shr (7 - (pos and 7))) and 1); pos++
      }
      return v
    }
    fun ue(): Int {
      var zeros = 0
      while (u(1) == 0) zeros++
      return (1 shl zeros) - 1 + u(zeros)
    }
    fun se(): Int = ue().let { if (it and 1 == 1) (it + 1) / 2 else -(it / 2) }
    fun align() { pos = (pos + 7) and 7.inv() }
    /** True while bits other than the RBSP trailing bits remain. */
    fun moreData(): Boolean {
      val last = data.indexOfLast { it.toInt() != 0 }
      if (last < 0) return false
      val stop = last * 8 + 7 - Integer.numberOfTrailingZeros(data[last].toInt() and 0xFF)
      return pos < stop
    }
  }
}
