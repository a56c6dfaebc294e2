/*
 * Tests MaiaPcmRecorder through JsHost with a shadowed microphone fed from generated tone WAVs.
 * Recording streams 40 ms PCM frames as base64 MaiaPcmRecorderPcmFrame events, and stopping writes
 * a 16 kHz mono 16-bit WAV whose data equals both the input and the joined frames. The other tests
 * check that cancel deletes the file without a finish event, that denied permission rejects, and
 * that a failing read ends with a failed finish. They also check which old recordings cleanup
 * removes. The host and its event list are shared, so the first test clears events per tone before
 * counting frames.
 */
package com.syvinix.maiababywork.pcm

import android.Manifest
import android.media.AudioRecord
import android.util.Base64
import com.syvinix.maiababywork.host.HostPromise
import com.syvinix.maiababywork.host.JsHost
import com.syvinix.maiababywork.host.Wav
import com.syvinix.maiababywork.host.feedMicrophone
import com.syvinix.maiababywork.host.toneWav
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

private const val M = "MaiaPcmRecorder"

@RunWith(RobolectricTestRunner::class)
class MaiaPcmRecorderTest {
  private val host = JsHost()
  private val frameEvent = "event MaiaPcmRecorderPcmFrame "

  private fun grant(granted: Boolean) = shadowOf(host.activity.get().application).run {
    if (granted) grantPermissions(Manifest.permission.RECORD_AUDIO) else denyPermissions(Manifest.permission.RECORD_AUDIO)
  }
  /**
   * The payload after the event prefix is decoded with flags 0, the default Base64 mode.
   */
  private fun frames() = host.events.filter { it.startsWith(frameEvent) }.map { Base64.decode(it.removePrefix(frameEvent), 0) }
  /**
   * startRecord resolves to the path of the WAV being written.
   */
  private fun start(rate: Int) = host.settle(M, "startRecord", JSONArray(listOf(rate))).value as String

  @Test
  fun recordsTwoSoundsToWavWithFortyMsFrames() {
    grant(true)
    assertEquals("resolve null", host.settle(M, "prepareRecorder").settled)
    for ((hz, ms) in listOf(440.0 to 400, 1250.0 to 280)) {
      host.events.clear()
      // The tone is written to a temp WAV and read back so only its PCM data is fed to the
      // microphone.
      val input = Wav.read(File.createTempFile("tone", ".wav").apply { writeBytes(toneWav(hz, ms)); deleteOnExit() }).data
      feedMicrophone(input)
      val path = start(0)
      assertTrue(path, path.matches(Regex(".*/files/pcm_\\d+\\.wav")))
      // A start during a recording returns the same path rather than opening a new file. The WAV
      // header still reads 16000 Hz whether 0 or 8000 is passed.
      assertEquals(path, start(8000))
      // A 400 ms tone gives 10 frames of 40 ms and a 280 ms tone gives 7.
      assertTrue(host.await { frames().size == ms / 40 })
      // 16000 samples/s × 40 ms × 2 bytes = 1280 bytes per frame.
      assertTrue(frames().all { it.size == 16000 * 40 * 2 / 1000 })
      assertEquals(path, host.settle(M, "stopRecord").value)
      val wav = Wav.read(File(path))
      // The standard 44-byte header puts the RIFF size at data + 36 and the file size at data +
      // 44.
      assertEquals("format=1 channels=1 rate=16000 byteRate=32000 bits=16 riffSize=${36 + input.size} dataSize=${input.size} fileSize=${44 + input.size}", wav.describe())
      assertArrayEquals(input, wav.data)
      assertArrayEquals(input, frames().reduce { a, b -> a + b })
      // The finish payload is JSON with its slashes escaped, so the path is escaped the same way
      // to match.
      assertTrue(host.await { host.events.contains("""event MaiaPcmRecorderRecordFinish {"success":true,"filePath":"${path.replace("/", "\\/")}"}""") })
    }
  }

  @Test
  fun cancelDeletesTheFileWithoutFinishAndNoPermissionRejects() {
    grant(true)
    feedMicrophone(Wav.read(File.createTempFile("tone", ".wav").apply { writeBytes(toneWav(300.0, 200)) }).data)
    val path = start(16000)
    // A 200 ms tone gives 5 frames.
    assertTrue(host.await { frames().size == 5 })
    assertEquals("resolve null", host.settle(M, "cancelRecord").settled)
    // Idling for 200 ms gives the recorder time to emit any late finish event before checking that
    // none appeared.
    host.idle(200)
    assertFalse(File(path).exists())
    assertTrue(host.events.none { it.contains("RecordFinish") })
    grant(false)
    val denied = host.settle(M, "startRecord", JSONArray(listOf(16000)))
    assertEquals("START_FAILED", denied.code)
    // A microphone whose reads start failing ends the recording with a failed finish.
    grant(true)
    // Every read now returns ERROR_DEAD_OBJECT, so the recording started next fails on its first
    // read.
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) = AudioRecord.ERROR_DEAD_OBJECT
    })
    start(16000)
    assertTrue(host.await { host.events.any { it.contains("RecordFinish") && it.contains("\"success\":false") } })
  }

  @Test
  fun cleanupDeletesOlderRecordingsButKeepsNewerAndCurrent() {
    grant(true)
    feedMicrophone(ByteArray(0))
    val dir = host.context.filesDir
    // pcm_1.wav is dated an hour back, well past the 60,000 ms age limit, so it is the only file
    // removed.
    val old = File(dir, "pcm_1.wav").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 3_600_000) }
    val other = File(dir, "other.wav").apply { writeText("x"); setLastModified(old.lastModified()) }
    val recent = File(dir, "pcm_2.wav").apply { writeText("x") }
    // The active recording is backdated like the old file, yet it is kept. other.wav survives too,
    // since only pcm_ recordings are cleaned up.
    val current = File(start(16000)).apply { setLastModified(old.lastModified()) }
    host.settle(M, "cleanupOldRecordings", JSONArray(listOf(60_000)))
    assertEquals(listOf(false, true, true, true), listOf(old, other, recent, current).map { it.exists() })
    host.settle(M, "stopRecord")
  }
}
