// Helper of the RtspMediaSource stand-in (media3-exoplayer-rtsp is not served at any version): the
// RTSP/1.0 client over one TCP socket (DESCRIBE, SETUP with interleaved TCP transport, PLAY,
// OPTIONS keep-alives), the SDP reader for the H.264 track and the RTP H.264 depacketizer.
package androidx.media3.exoplayer.rtsp

import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.CodecSpecificDataUtil
import androidx.media3.common.util.UnstableApi
import androidx.media3.container.NalUnitUtil
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.SocketFactory

/**
 * Opens one TCP socket and sends DESCRIBE, then a single SETUP for the H.264 track that H264Track
 * finds in the SDP, then PLAY. It then loops over interleaved frames: packets on the RTP channel
 * named in the SETUP reply go to H264Depacketizer. The depacketizer emits a Format whenever the
 * SPS or PPS changes, and Annex-B access units from the first IDR picture on, timed from zero in
 * microseconds. run ends only by throwing: on EOF, a read timeout, a non-200 reply, or close from
 * another thread. Unlike media3's RTSP client, it sends user info only as up-front Basic
 * authorization, fails on a 401 instead of answering the challenge, and sets up no audio track.
 */
@UnstableApi
internal class RtspSession(
  private val uri: Uri,
  private val socketFactory: SocketFactory,
  private val timeoutMs: Int,
  private val userAgent: String,
  private val onFormat: (Format) -> Unit,
  private val onSample: (ByteArray, Long, Boolean) -> Unit,
) {
  private class Reply(val status: String, val headers: Map<String, String>, val body: String)

  /** The request URL: the stream URI without user info, which goes in an Authorization header. */
  val url: String = uri.encodedUserInfo?.let { uri.toString().replaceFirst("$it@", "") } ?: uri.toString()
  private val authorization = uri.userInfo?.let { "Basic " + Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }
  @Volatile private var socket: Socket? = null
  @Volatile private var closed = false
  private lateinit var input: InputStream
  private lateinit var output: OutputStream
  private var cseq = 0
  private var sessionId: String? = null

  fun close() = runCatching { closed = true; socket?.close() }

  /** Runs the session until the socket fails or is closed; returns only by throwing. */
  fun run() {
    val s = socketFactory.createSocket()
    socket = s
    if (closed) s.close()
    s.soTimeout = timeoutMs
    s.connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else 554), timeoutMs)
    input = BufferedInputStream(s.getInputStream(), 1 shl 16)
    output = s.getOutputStream()

    val describe = request("DESCRIBE", url, "Accept: application/sdp")
    val base = describe.headers["content-base"] ?: describe.headers["content-location"] ?: url
    val track = H264Track.fromSdp(describe.body, base)
    val setup = request("SETUP", track.controlUrl, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1")
    val session = setup.headers["session"] ?: throw IOException("SETUP reply has no Session header")
    sessionId = session.substringBefore(';').trim()
    val keepAliveMs = (Regex("timeout=(\\d+)").find(session)?.groupValues?.get(1)?.toLongOrNull() ?: 60L) * 500L
    val rtpChannel = Regex("interleaved=(\\d+)").find(setup.headers["transport"].orEmpty())
      ?.groupValues?.get(1)?.toInt() ?: 0
    request("PLAY", base, "Range: npt=0.000-")

    val depacketizer = H264Depacketizer(track, onFormat, onSample)
    var lastRequestMs = SystemClock.elapsedRealtime()
    while (true) {
      val first = readByte()
      if (first == '$'.code) {
        val channel = readByte()
        val packet = readFully((readByte() shl 8) or readByte())
        if (channel == rtpChannel) depacketizer.consume(packet)
      } else {
        readMessage(first.toChar() + readLine()) // A keep-alive reply or a server request: skipped.
      }
      if (SystemClock.elapsedRealtime() - lastRequestMs >= keepAliveMs) {
        send("OPTIONS", url)
        lastRequestMs = SystemClock.elapsedRealtime()
      }
    }
  }

  private fun send(method: String, target: String, vararg headers: String) {
    val text = StringBuilder("$method $target RTSP/1.0\r\nCSeq: ${++cseq}\r\nUser-Agent: $userAgent\r\n")
    authorization?.let { text.append("Authorization: $it\r\n") }
    sessionId?.let { text.append("Session: $it\r\n") }
    headers.forEach { text.append(it).append("\r\n") }
    output.write(text.append("\r\n").toString().toByteArray())
    output.flush()
  }

  private fun request(method: String, target: String, vararg headers: String): Reply {
    send(method, target, *headers)
    while (true) {
      val first = readByte()
      if (first == '$'.code) { // RTP that came before the reply: dropped.
        readFully(3).let { readFully(((it[1].toInt() and 0xFF) shl 8) or (it[2].toInt() and 0xFF)) }
        continue
      }
      val reply = readMessage(first.toChar() + readLine())
      if (reply.headers["cseq"]?.trim() != cseq.toString()) continue // Not ours (a server request).
      if (reply.status.split(' ').getOrNull(1) != "200") throw IOException("RTSP $method failed: ${reply.status}")
      return reply
    }
  }

  private fun readMessage(firstLine: String): Reply {
    val headers = HashMap<String, String>()
    while (true) {
      val line = readLine()
      if (line.isEmpty()) break
      val colon = line.indexOf(':')
      if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
    }
    val body = readFully(headers["content-length"]?.toIntOrNull() ?: 0)
    return Reply(firstLine.trim(), headers, String(body, Charsets.UTF_8))
  }

  private fun readByte(): Int = input.read().also { if (it < 0) throw EOFException("RTSP server closed the connection") }

  private fun readLine(): String {
    val line = StringBuilder()
    while (true) readByte().let { if (it == '\n'.code) return line.toString().trimEnd('\r') else line.append(it.toChar()) }
  }

  private fun readFully(length: Int): ByteArray {
    val data = ByteArray(length)
    var done = 0
    while (done < length) done += input.read(data, done, length - done).also { if (it < 0) throw EOFException("RTSP server closed the connection") }
    return data
  }
}

/** The H.264 video track of an SDP: its SETUP URL, RTP payload type and parameter sets. */
internal class H264Track(val controlUrl: String, val payloadType: Int, val sps: ByteArray?, val pps: ByteArray?) {
  companion object {
    fun fromSdp(sdp: String, base: String): H264Track {
      val sections = sdp.lines().map { it.trim() }.fold(mutableListOf(mutableListOf<String>())) { acc, line ->
        if (line.startsWith("m=")) acc.add(mutableListOf())
        acc.last().add(line)
        acc
      }
      // Only the first m=video section that carries an H264/90000 rtpmap is used; media3 sets up
      // every media section it supports.
      for (section in sections.drop(1).filter { it[0].startsWith("m=video") }) {
        fun attribute(name: String) = section.firstOrNull { it.startsWith("a=$name") }?.substringAfter(':')
        val payloadType = section.firstNotNullOfOrNull {
          Regex("a=rtpmap:(\\d+)\\s+H264/90000", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1)?.toInt()
        } ?: continue
        val fmtp = section.firstOrNull { it.startsWith("a=fmtp:$payloadType ") }.orEmpty()
        val sets = Regex("sprop-parameter-sets=([^;\\s]+)").find(fmtp)?.groupValues?.get(1)
          ?.split(',')?.mapNotNull { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }
          ?.filter { it.isNotEmpty() }.orEmpty()
        val control = attribute("control:")
        val controlUrl = when {
          control == null || control == "*" -> base
          control.startsWith("rtsp://", ignoreCase = true) || control.startsWith("rtsps://", ignoreCase = true) -> control
          base.endsWith("/") -> base + control
          else -> "$base/$control"
        }
        return H264Track(controlUrl, payloadType, sets.firstOrNull { it[0].toInt() and 0x1F == 7 },
          sets.firstOrNull { it[0].toInt() and 0x1F == 8 })
      }
      throw IOException("The SDP describes no H264/90000 video track")
    }
  }
}

/** Turns RTP packets (RFC 6184: single NAL, STAP-A, FU-A) into Annex-B access units. */
@UnstableApi
internal class H264Depacketizer(
  private val track: H264Track,
  private val onFormat: (Format) -> Unit,
  private val onSample: (ByteArray, Long, Boolean) -> Unit,
) {
  private var sps = track.sps
  private var pps = track.pps
  private var formatSps: ByteArray? = null
  private var formatPps: ByteArray? = null
  private val unit = ByteArrayOutputStream()
  private var unitHasData = false
  private var unitKey = false
  private var unitTimestamp = 0L
  private var fragment: ByteArrayOutputStream? = null
  private var nextSequence = -1
  private var lastRtpTimestamp = 0
  private var timestamp = -1L // RTP timestamp extended past 32-bit wrap-around.
  private var startTimestamp = 0L
  private var started = false

  fun consume(p: ByteArray) {
    if (p.size < 12 || (p[0].toInt() and 0xC0) != 0x80 || (p[1].toInt() and 0x7F) != track.payloadType) return
    var offset = 12 + 4 * (p[0].toInt() and 0x0F)
    if (p[0].toInt() and 0x10 != 0 && offset + 4 <= p.size) offset += 4 + 4 * u16(p, offset + 2)
    val end = if (p[0].toInt() and 0x20 != 0) p.size - (p[p.size - 1].toInt() and 0xFF) else p.size
    val sequence = u16(p, 2)
    if (nextSequence >= 0 && sequence != nextSequence) fragment = null // A lost packet spoils a fragmented NAL.
    nextSequence = (sequence + 1) and 0xFFFF
    val rtpTimestamp = (u16(p, 4) shl 16) or u16(p, 6)
    timestamp = if (timestamp < 0) 0 else timestamp + (rtpTimestamp - lastRtpTimestamp)
    lastRtpTimestamp = rtpTimestamp
    if (unitHasData && timestamp != unitTimestamp) flush()
    unitTimestamp = timestamp
    if (offset < end) when (p[offset].toInt() and 0x1F) {
      in 1..23 -> nal(p, offset, end - offset)
      24 -> { // STAP-A: 16-bit sizes, each followed by a NAL unit.
        var i = offset + 1
        while (i + 2 <= end) {
          val size = u16(p, i)
          i += 2
          if (size == 0 || i + size > end) break
          nal(p, i, size)
          i += size
        }
      }
      28 -> if (end - offset > 2) { // FU-A: start/end bits and the original NAL type in the FU header.
        val header = p[offset + 1].toInt()
        if (header and 0x80 != 0) fragment = ByteArrayOutputStream().apply { write((p[offset].toInt() and 0xE0) or (header and 0x1F)) }
        fragment?.write(p, offset + 2, end - offset - 2)
        if (header and 0x40 != 0) fragment?.toByteArray()?.let { bytes -> fragment = null; nal(bytes, 0, bytes.size) }
      }
    }
    if (p[1].toInt() and 0x80 != 0) flush() // The marker bit closes the access unit.
  }

  private fun nal(data: ByteArray, offset: Int, length: Int) {
    when (data[offset].toInt() and 0x1F) {
      5 -> unitKey = true
      7 -> sps = data.copyOfRange(offset, offset + length)
      8 -> pps = data.copyOfRange(offset, offset + length)
    }
    unit.write(START_CODE)
    unit.write(data, offset, length)
    unitHasData = true
  }

  private fun flush() {
    if (!unitHasData) return
    val key = unitKey
    var data = unit.toByteArray()
    unit.reset()
    unitHasData = false
    unitKey = false
    val sps = sps ?: return
    val pps = pps ?: return
    if (!sps.contentEquals(formatSps) || !pps.contentEquals(formatPps)) {
      formatSps = sps
      formatPps = pps
      onFormat(format(sps, pps))
    }
    if (!started) {
      if (!key) return // Decoding starts at the first IDR picture, with the parameter sets before it.
      started = true
      startTimestamp = unitTimestamp
      data = START_CODE + sps + START_CODE + pps + data
    }
    onSample(data, (unitTimestamp - startTimestamp) * 1_000_000L / 90_000L, key)
  }

  private fun format(sps: ByteArray, pps: ByteArray): Format {
    val builder = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264)
      .setInitializationData(listOf(START_CODE + sps, START_CODE + pps))
    runCatching { NalUnitUtil.parseSpsNalUnit(sps, 0, sps.size) }.getOrNull()?.let {
      builder.setWidth(it.width).setHeight(it.height).setPixelWidthHeightRatio(it.pixelWidthHeightRatio)
        .setCodecs(CodecSpecificDataUtil.buildAvcCodecString(it.profileIdc, it.constraintsFlagsAndReservedZero2Bits, it.levelIdc))
    }
    return builder.build()
  }

  private fun u16(data: ByteArray, offset: Int) = ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)

  private companion object {
    val START_CODE = byteArrayOf(0, 0, 0, 1)
  }
}
