/*
 * Checks that the broadcast transcoder turns 16 kHz mono 16-bit WAV into A-law bytes and base64
 * packets, and that it rejects bad input. Two inputs go through it: a tone WAV built here, and a
 * recording from MaiaPcmRecorder fed with the same tone by a fake AudioRecord source. For each
 * input, the output must hold one byte per sample and match the concatenated 640-byte packets.
 * Each byte, decoded by alawToLinear, must land near its source sample.
 */
package com.syvinix.maiababywork.assessment

import android.util.Base64
import com.facebook.react.bridge.ReadableMap
import com.syvinix.maiababywork.host.JsHost
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sin
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class BroadcastTranscoderTest {
  @Test
  fun wavTranscodesToALawPacketsAndBadInputRejects() {
    val host = JsHost()
    val dir = host.activity.get().filesDir
    // A WAV written here (1.03 s: the last packet is partial) and one recorded by MaiaPcmRecorder.
    val made = File(dir, "made.wav").apply { writeBytes(wav(ShortArray(16480) { tone(it) })) }
    var n = 0
    ShadowAudioRecord.setSourceProvider {
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
          // Continues the tone through the shared counter n, so successive reads join into one
          // wave.
          for (i in 0 until size / 2) ByteBuffer.wrap(data, offset + 2 * i, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(tone(n++))
          // Paces reads at real time: size bytes are size/2 samples, which take size/32 ms at 16
          // kHz.
          Thread.sleep(size / 32L)
          return size / 2 * 2
        }
      }
    }
    shadowOf(host.activity.get().application).grantPermissions("android.permission.RECORD_AUDIO")
    host.settle("MaiaPcmRecorder", "startRecord", JSONArray("[16000]"))
    // The condition never holds, so this idles the looper for the full 500 ms while recording
    // runs.
    host.await(500) { false }
    val recorded = File(host.settle("MaiaPcmRecorder", "stopRecord").value as String)
    assertTrue(recorded.length() > 44 + 640)
    for (input in listOf(made, recorded)) {
      val out = File(dir, "out/${input.name}.alaw")
      val result = host.settle("MaiaAssessmentBroadcastTranscoder", "transcodeBroadcastAudio", JSONArray(listOf(input.path, out.path))).value as ReadableMap
      // Skips the 44-byte canonical header; the remaining shorts are the expected sample count.
      val pcm = ByteBuffer.wrap(input.readBytes(), 44, input.length().toInt() - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
      val alaw = out.readBytes()
      assertEquals(out.path, result.getString("outputFilePath"))
      assertEquals(pcm.remaining(), alaw.size)
      assertEquals(alaw.size, result.getInt("outputBytes"))
      val packets = result.getArray("packetsBase64")!!.toArrayList().map { Base64.decode(it as String, Base64.NO_WRAP) }
      assertTrue(packets.dropLast(1).all { it.size == 640 } && packets.last().size in 1..640)
      assertArrayEquals(alaw, packets.reduce { a, b -> a + b })
      for (i in alaw.indices) {
        val s = pcm.get(i).toInt()
        // The allowed error grows with magnitude, as A-law steps do: for s = 12000 it is 750, and
        // near zero it is 16.
        assertTrue("sample $i", abs(alawToLinear(alaw[i].toInt()) - s) <= maxOf(16, abs(s) / 16))
      }
    }
    // Missing, empty and non-WAV (or wrong-format WAV) input all reject.
    val empty = File(dir, "empty.wav").apply { writeBytes(ByteArray(0)) }
    val text = File(dir, "text.wav").apply { writeText("not audio at all, just text") }
    val stereo = File(dir, "stereo.wav").apply { writeBytes(wav(ShortArray(640), channels = 2)) }
    for (bad in listOf(File(dir, "missing.wav"), empty, text, stereo)) {
      val p = host.settle("MaiaAssessmentBroadcastTranscoder", "transcodeBroadcastAudio", JSONArray(listOf(bad.path, File(dir, "bad.alaw").path)))
      assertEquals(bad.name, "TRANSCODE_FAILED", p.code)
    }
  }

  private fun tone(i: Int) = (12000 * sin(i * 2 * Math.PI * 440 / 16000)).toInt().toShort()

  private fun wav(samples: ShortArray, channels: Int = 1): ByteArray {
    val b = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    // The byte rate and block align scale with channels, so the stereo file is well-formed but
    // wrong in format.
    b.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray()).putInt(16)
      .putShort(1).putShort(channels.toShort()).putInt(16000).putInt(32000 * channels).putShort((2 * channels).toShort())
      .putShort(16).put("data".toByteArray()).putInt(samples.size * 2)
    samples.forEach { b.putShort(it) }
    return b.array()
  }

  /** G.711 A-law to 16-bit linear. */
  private fun alawToLinear(code: Int): Int {
    // XOR 0x55 restores the inverted bits; then bit 7 gives the sign (set means positive), bits
    // 4–6 the segment and bits 0–3 the mantissa.
    val a = (code and 0xff) xor 0x55
    val seg = (a and 0x70) shr 4
    var t = (a and 0x0f) shl 4
    // For example, code 0xD5 gives a = 0x80, segment 0 and t = 8, so it decodes to +8.
    t = when (seg) { 0 -> t + 8; 1 -> t + 0x108; else -> (t + 0x108) shl (seg - 1) }
    return if (a and 0x80 != 0) t else -t
  }
}
