// Stand-in for the baby-monitor camera's RTSP server (the camera itself can't be had): on
// 127.0.0.1 it answers OPTIONS, DESCRIBE (H.264 with sprop-parameter-sets, PCMA), two SETUPs with
// interleaved channels under one session, PLAY and keep-alive OPTIONS, then streams RTP over the
// same TCP connection from an H.264 Annex-B file (10 access units a second, FU-A above 1,400 bytes)
// and a 16 kHz mono 16-bit WAV (A-law encoded, 20 ms a packet), both looped, and reads the client's
// RTCP. A test can make it refuse DESCRIBE (`refusal`) or stream nothing after PLAY (`streaming`).
// Run: `camera.RtspCameraServerKt <video.h264> <audio.wav> [port]`.
package camera

import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class RtspCameraServer(h264: File, wav: File, port: Int = 0) : Closeable {
  private val server = ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"))
  private val units: List<List<ByteArray>> = accessUnits(h264.readBytes())
  private val pcm: ShortArray = wavSamples(wav.readBytes())
  private val clients = CopyOnWriteArrayList<Socket>()
  val port: Int get() = server.localPort
  val url: String get() = "rtsp://127.0.0.1:$port/live"
  /** RTCP packets read from clients. */
  val rtcpPackets = AtomicInteger()
  /** Connections accepted so far, and those still open. */
  val accepted = AtomicInteger()
  val connected: Int get() = clients.size
  /** A status line (e.g. "403 Forbidden") DESCRIBE answers with instead of the SDP, as a refusing camera. */
  @Volatile var refusal: String? = null
  /** False: PLAY succeeds but no RTP follows, as a camera whose encoder hangs. */
  @Volatile var streaming = true

  init {
    Thread({
      while (!server.isClosed) {
        val socket = runCatching { server.accept() }.getOrNull() ?: break
        clients += socket
        accepted.incrementAndGet()
        Thread({ serve(socket) }, "camera-rtsp").apply { isDaemon = true }.start()
      }
    }, "camera-accept").apply { isDaemon = true }.start()
  }

  /** Drops every client connection, as a camera losing its stream does. */
  fun drop() = clients.forEach { runCatching { it.close() } }

  override fun close() {
    server.close()
    drop()
  }

  private fun serve(socket: Socket) {
    val input = DataInputStream(socket.getInputStream().buffered())
    val output = socket.getOutputStream()
    val channels = mutableMapOf<String, Int>()
    // The session ID comes from the client's port and is never checked. PLAY with any Session
    // header, or none, succeeds, where RFC 2326 answers 454 Session Not Found.
    val session = Integer.toHexString(socket.port * 7919)
    var streamer: Thread? = null
    try {
      while (true) {
        val first = input.read()
        if (first < 0) break
        // Interleaved data from the client is counted as RTCP and discarded, whatever its channel.
        // The server itself never sends RTCP sender reports, which RFC 3550 asks of an RTP sender.
        if (first == '$'.code) {
          input.readUnsignedByte()
          input.skipBytes(input.readUnsignedShort())
          rtcpPackets.incrementAndGet()
          continue
        }
        val lines = mutableListOf<String>()
        val line = StringBuilder().append(first.toChar())
        while (true) {
          val c = input.read()
          if (c < 0) return
          if (c == '\n'.code) {
            val text = line.toString().trimEnd('\r')
            line.clear()
            if (text.isEmpty()) break
            lines += text
          } else line.append(c.toChar())
        }
        val headers = lines.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        headers["content-length"]?.toIntOrNull()?.let { input.skipBytes(it) }
        val (method, uri) = lines[0].split(' ').let { it[0] to it.getOrElse(1) { "" } }
        val reply = mutableListOf("CSeq: ${headers["cseq"]}")
        var body = ByteArray(0)
        when (method) {
          "OPTIONS" -> reply += "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN"
          "DESCRIBE" -> {
            val refused = refusal
            if (refused != null) { respond(output, refused, reply, body); continue }
            body = sdp().toByteArray()
            reply += listOf("Content-Base: $url/", "Content-Type: application/sdp")
          }
          "SETUP" -> {
            val pair = Regex("interleaved=(\\d+)-(\\d+)").find(headers["transport"].orEmpty())
              ?: return respond(output, "461 Unsupported Transport", reply, body)
            channels[if (uri.endsWith("trackID=1")) "audio" else "video"] = pair.groupValues[1].toInt()
            reply += listOf("Transport: RTP/AVP/TCP;unicast;interleaved=${pair.value.substringAfter('=')}", "Session: $session;timeout=60")
          }
          "PLAY" -> {
            reply += "Session: $session"
            respond(output, "200 OK", reply, body)
            if (streamer == null && streaming) streamer = Thread({ stream(socket, output, channels) }, "camera-rtp").apply { isDaemon = true; start() }
            continue
          }
          "TEARDOWN" -> return respond(output, "200 OK", reply, body)
          else -> return respond(output, "405 Method Not Allowed", reply, body)
        }
        respond(output, "200 OK", reply, body)
      }
    } catch (_: Exception) {
    } finally {
      clients -= socket
      runCatching { socket.close() }
    }
  }

  private fun respond(output: OutputStream, status: String, headers: List<String>, body: ByteArray) = synchronized(output) {
    val head = "RTSP/1.0 $status\r\n" + (headers + "Content-Length: ${body.size}").joinToString("") { "$it\r\n" } + "\r\n"
    output.write(head.toByteArray() + body)
    output.flush()
  }

  private fun sdp(): String {
    val sets = units.flatten().filter { (it[0].toInt() and 0x1F) in 7..8 }.distinctBy { it[0].toInt() and 0x1F }
    val sprop = sets.joinToString(",") { Base64.getEncoder().encodeToString(it) }
    // Static payload type 8 is declared here with a 16000 Hz clock, whereas RFC 3551 fixes type 8
    // as PCMA at 8000 Hz.
    return "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=camera\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=control:*\r\n" +
      "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" +
      "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=$sprop\r\na=control:trackID=0\r\n" +
      "m=audio 0 RTP/AVP 8\r\na=rtpmap:8 PCMA/16000/1\r\na=control:trackID=1\r\n"
  }

  /** Sends one audio packet every 20 ms and one access unit every 100 ms until the socket closes. */
  private fun stream(socket: Socket, output: OutputStream, channels: Map<String, Int>) {
    val video = channels["video"] ?: 0
    val audio = channels["audio"] ?: 2
    // Sequence numbers and timestamps start at 0 and both SSRCs are fixed constants, where RFC
    // 3550 asks for random initial values.
    var videoSeq = 0
    var audioSeq = 0
    var sample = 0
    var unit = 0
    val start = System.nanoTime()
    try {
      for (tick in 0 until Int.MAX_VALUE) {
        if (socket.isClosed) return
        val payload = ByteArray(320) { alaw(pcm[(sample + it) % pcm.size]) }
        send(output, audio, rtp(8, audioSeq++, sample.toLong(), 0x0A0D10L, true, payload))
        sample += 320
        if (tick % 5 == 0) {
          val nals = units[unit % units.size]
          val timestamp = unit * 9_000L
          unit++
          nals.forEachIndexed { index, nal ->
            fragments(nal).eachFragment { bytes, last ->
              send(output, video, rtp(96, videoSeq++, timestamp, 0x0B1DE0L, index == nals.lastIndex && last, bytes))
            }
          }
        }
        val due = start + (tick + 1) * 20_000_000L
        val wait = due - System.nanoTime()
        if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
      }
    } catch (_: Exception) {
      runCatching { socket.close() }
    }
  }

  private inline fun List<ByteArray>.eachFragment(action: (ByteArray, Boolean) -> Unit) =
    forEachIndexed { index, bytes -> action(bytes, index == lastIndex) }

  private fun fragments(nal: ByteArray): List<ByteArray> {
    if (nal.size <= 1_400) return listOf(nal)
    val header = nal[0].toInt()
    return (1 until nal.size step 1_400).map { offset ->
      val end = minOf(nal.size, offset + 1_400)
      val flags = (if (offset == 1) 0x80 else 0) or (if (end == nal.size) 0x40 else 0)
      byteArrayOf(((header and 0xE0) or 28).toByte(), (flags or (header and 0x1F)).toByte()) + nal.copyOfRange(offset, end)
    }
  }

  private fun rtp(type: Int, seq: Int, timestamp: Long, ssrc: Long, marker: Boolean, payload: ByteArray): ByteArray {
    val head = ByteArray(12)
    head[0] = 0x80.toByte()
    head[1] = ((if (marker) 0x80 else 0) or type).toByte()
    head[2] = (seq shr 8).toByte(); head[3] = seq.toByte()
    for (i in 0..3) head[4 + i] = (timestamp shr (24 - 8 * i)).toByte()
    for (i in 0..3) head[8 + i] = (ssrc shr (24 - 8 * i)).toByte()
    return head + payload
  }

  private fun send(output: OutputStream, channel: Int, packet: ByteArray) = synchronized(output) {
    output.write(byteArrayOf('$'.code.toByte(), channel.toByte(), (packet.size shr 8).toByte(), packet.size.toByte()) + packet)
    output.flush()
  }

  companion object {
    /** Annex-B NAL units grouped into access units: each VCL unit ends one. */
    fun accessUnits(stream: ByteArray): List<List<ByteArray>> {
      val starts = mutableListOf<Pair<Int, Int>>()
      var i = 0
      while (i + 2 < stream.size) {
        if (stream[i].toInt() == 0 && stream[i + 1].toInt() == 0 && stream[i + 2].toInt() == 1) {
          starts += i to i + 3; i += 3
        } else i++
      }
      val nals = starts.mapIndexed { n, (_, from) ->
        var end = starts.getOrNull(n + 1)?.first ?: stream.size
        while (end > from && stream[end - 1].toInt() == 0) end--
        stream.copyOfRange(from, end)
      }.filter { it.isNotEmpty() }
      val units = mutableListOf<List<ByteArray>>()
      var current = mutableListOf<ByteArray>()
      nals.forEach { nal ->
        current += nal
        if ((nal[0].toInt() and 0x1F) in 1..5) { units += current; current = mutableListOf() }
      }
      require(units.isNotEmpty()) { "no H.264 access unit in the video file" }
      return units
    }

    /** 16-bit little-endian samples of the WAV's data chunk. */
    fun wavSamples(wav: ByteArray): ShortArray {
      var at = 12
      while (at + 8 <= wav.size) {
        val id = String(wav, at, 4)
        val size = (0..3).sumOf { (wav[at + 4 + it].toInt() and 0xFF) shl (8 * it) }
        if (id == "data") return ShortArray(minOf(size, wav.size - at - 8) / 2) {
          ((wav[at + 8 + 2 * it].toInt() and 0xFF) or (wav[at + 9 + 2 * it].toInt() shl 8)).toShort()
        }
        at += 8 + size + (size and 1)
      }
      error("no data chunk in the WAV file")
    }

    /** G.711 A-law encoding of one 16-bit sample. */
    fun alaw(sample: Short): Byte {
      var pcm = sample.toInt() shr 3
      val sign = if (pcm >= 0) 0x80 else { pcm = -pcm - 1; 0 }
      if (pcm > 0xFFF) pcm = 0xFFF
      var exponent = 0
      while (exponent < 7 && pcm >= (0x20 shl exponent)) exponent++
      val mantissa = if (exponent == 0) pcm shr 1 else (pcm shr exponent) and 0x0F
      return ((sign or (exponent shl 4) or mantissa) xor 0x55).toByte()
    }
  }
}

fun main(args: Array<String>) {
  require(args.size >= 2) { "usage: RtspCameraServer <video.h264> <audio.wav> [port]" }
  val server = RtspCameraServer(File(args[0]), File(args[1]), args.getOrNull(2)?.toInt() ?: 0)
  println("camera ${server.url}")
  Thread.currentThread().join()
}
