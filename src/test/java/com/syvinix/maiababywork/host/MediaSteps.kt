package com.syvinix.maiababywork.host

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

/** Runner host steps for microphone input, the crop editor; true when [verb] is one of them. */
fun mediaSteps(host: JsHost, verb: String, rest: String): Boolean =
  when (verb) {
    // tone <file.wav> <hz> <ms> [rate]: writes a 16-bit mono sine-tone WAV.
    "tone" -> {
      val a = rest.split(' ')
      scriptFile(a[0]).apply { parentFile?.mkdirs() }
        .writeBytes(toneWav(a[1].toDouble(), a[2].toInt(), a.getOrNull(3)?.toInt() ?: 16000)); true
    }
    // mic <file.wav>: the microphone plays that WAV's samples once, then gives nothing.
    "mic" -> { feedMicrophone(Wav.read(scriptFile(rest)).data); true }
    // recording-matches <file.wav>: compares the newest files/pcm_*.wav with that input WAV.
    "recording-matches" -> {
      val newest = host.context.filesDir.listFiles { f -> f.name.startsWith("pcm_") }?.maxByOrNull { it.name }
      if (newest == null) println("recording none")
      else {
        val out = Wav.read(newest)
        val input = Wav.read(scriptFile(rest)).data
        println("recording ${newest.name} ${out.describe()} samplesEqualInput=${out.data.contentEquals(input)}")
      }
      true
    }
    else -> false
  }

private fun scriptFile(path: String) = File(path).let { if (it.isAbsolute) it else File(System.getProperty("project.root", ".."), path) }

/** Robolectric's AudioRecord reads [pcm] from the start, then 0 bytes (no more sound). */
fun feedMicrophone(pcm: ByteArray) {
  var position = 0
  ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
    @Synchronized
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
      val n = minOf(sizeInBytes, pcm.size - position)
      System.arraycopy(pcm, position, audioData, offsetInBytes, n)
      position += n
      return n
    }
  })
}

/** A 16-bit mono WAV of a sine tone at [hz], [ms] long. */
fun toneWav(hz: Double, ms: Int, rate: Int = 16000): ByteArray {
  val samples = rate * ms / 1000
  val data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
  for (i in 0 until samples) data.putShort((sin(2 * PI * hz * i / rate) * 12000).roundToInt().toShort())
  val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
  header.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
    .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    .put("data".toByteArray()).putInt(samples * 2)
  return header.array() + data.array()
}

/** A canonical 44-byte-header WAV as read back: header fields and the data bytes after the header. */
class Wav(val riffSize: Int, val format: Int, val channels: Int, val rate: Int, val byteRate: Int, val bits: Int, val dataSize: Int, val fileSize: Int, val data: ByteArray) {
  fun describe() =
    "format=$format channels=$channels rate=$rate byteRate=$byteRate bits=$bits riffSize=$riffSize dataSize=$dataSize fileSize=$fileSize"

  companion object {
    fun read(file: File): Wav {
      val bytes = file.readBytes()
      val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
      check(String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 8) == "WAVEfmt " && String(bytes, 36, 4) == "data") { "not a WAV: $file" }
      return Wav(b.getInt(4), b.getShort(20).toInt(), b.getShort(22).toInt(), b.getInt(24), b.getInt(28), b.getShort(34).toInt(),
        b.getInt(40), bytes.size, bytes.copyOfRange(44, bytes.size))
    }
  }
}
