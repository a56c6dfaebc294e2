// Stand-in for the camera's WebSocket endpoint (reached over its Wi-Fi access point): a minimal
// RFC 6455 server on 127.0.0.1 that echoes each text and binary frame back, answers pings and close
// frames, and can close its connections itself. Run alone with its companion `main` (port argument).
package camera

import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class DeviceWebSocketServer(port: Int = 0) : AutoCloseable {
  private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
  private val connections = java.util.concurrent.ConcurrentHashMap<Socket, OutputStream>()
  val port: Int get() = server.localPort
  val url: String get() = "ws://127.0.0.1:$port/"
  /** Each frame received, as `text <data>` or `binary <hex>`, for whoever watches the server. */
  val received = CopyOnWriteArrayList<String>()

  init {
    thread(isDaemon = true, name = "device-ws-accept") {
      while (!server.isClosed) {
        val socket = try { server.accept() } catch (_: Exception) { break }
        thread(isDaemon = true, name = "device-ws-conn") { serve(socket) }
      }
    }
  }

  private fun serve(socket: Socket) {
    try {
      val input = DataInputStream(socket.getInputStream())
      val out = socket.getOutputStream().also { connections[socket] = it }
      // Any request carrying a Sec-WebSocket-Key gets a 101 reply. The request line and the
      // Upgrade and Sec-WebSocket-Version headers are never checked, although RFC 6455 asks a
      // server to check them.
      val headers = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
      val key = headers.firstOrNull { it.startsWith("Sec-WebSocket-Key:", true) }?.substringAfter(':')?.trim()
      if (key == null) {
        out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".toByteArray()); return
      }
      val accept = Base64.getEncoder().encodeToString(
        MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray())
      )
      out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
        "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
      out.flush()
      while (true) {
        val b0 = input.readUnsignedByte()
        val b1 = input.readUnsignedByte()
        val opcode = b0 and 0x0f
        var length = (b1 and 0x7f).toLong()
        if (length == 126L) length = input.readUnsignedShort().toLong()
        else if (length == 127L) length = input.readLong()
        val mask = if (b1 and 0x80 != 0) ByteArray(4).also { input.readFully(it) } else null
        val payload = ByteArray(length.toInt()).also { input.readFully(it) }
        if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
        // Each frame is handled on its own and the FIN bit is ignored. Continuation frames (opcode
        // 0) and pongs are read and dropped, so fragmented messages are never reassembled as RFC
        // 6455 requires.
        when (opcode) {
          1 -> { received += "text ${String(payload)}"; send(out, 1, payload) }
          2 -> { received += "binary ${payload.joinToString("") { "%02x".format(it) }}"; send(out, 2, payload) }
          9 -> send(out, 10, payload)
          8 -> { send(out, 8, payload); break }
        }
      }
    } catch (_: Exception) {
    } finally {
      connections -= socket
      runCatching { socket.close() }
    }
  }

  private fun readLine(input: DataInputStream): String {
    val line = StringBuilder()
    while (true) {
      val c = input.read()
      if (c < 0 || c == '\n'.code) return line.toString().trimEnd('\r')
      line.append(c.toChar())
    }
  }

  private fun send(out: OutputStream, opcode: Int, payload: ByteArray) = synchronized(out) {
    out.write(0x80 or opcode)
    when {
      payload.size < 126 -> out.write(payload.size)
      payload.size < 65536 -> { out.write(126); out.write(payload.size shr 8); out.write(payload.size and 0xff) }
      else -> { out.write(127); for (shift in 56 downTo 0 step 8) out.write((payload.size.toLong() shr shift).toInt() and 0xff) }
    }
    out.write(payload)
    out.flush()
  }

  /** Closes every open connection with a close frame carrying [code] and [reason]. */
  fun closeConnections(code: Int = 1000, reason: String = "") {
    for (out in connections.values) {
      runCatching { send(out, 8, byteArrayOf((code shr 8).toByte(), code.toByte()) + reason.toByteArray()) }
    }
  }

  override fun close() {
    runCatching { server.close() }
    for (socket in connections.keys) runCatching { socket.close() }
  }

  companion object {
    /** `java camera.DeviceWebSocketServer [port]` (a companion main: RtspCameraServer.kt has the package's top-level one). */
    @JvmStatic
    fun main(args: Array<String>) {
      val server = DeviceWebSocketServer(args.firstOrNull()?.toInt() ?: 0)
      println("device WebSocket stand-in on ${server.url}")
      Thread.currentThread().join()
    }
  }
}
