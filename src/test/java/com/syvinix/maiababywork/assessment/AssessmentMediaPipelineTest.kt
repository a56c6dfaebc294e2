/*
 * Runs the assessment media pipeline module through JsHost against a CameraMedia RTSP camera. A
 * view is mounted under tag 11, prepare connects, and startCapture and stopCapture stream JPEG
 * image and PCM audio events. The tests compare those images and sounds with the camera's picture
 * and tone. They also check the reject codes for bad calls and for refusing or silent cameras,
 * reconnection after a drop, and that dispose closes the connection.
 */
package com.syvinix.maiababywork.assessment

import android.graphics.BitmapFactory
import com.syvinix.maiababywork.assessment.rtsp.AssessmentRtspCoreCallbacks
import com.syvinix.maiababywork.assessment.rtsp.AssessmentRtspTcpClient
import com.syvinix.maiababywork.host.HostPromise
import com.syvinix.maiababywork.host.JsHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssessmentMediaPipelineTest {
  /**
   * Holds each test's camera files and is removed after every test.
   */
  @get:Rule val files = TemporaryFolder()
  private val module = "MaiaAssessmentMediaPipeline"
  /**
   * The text of a successful prepare or ensureReady.
   */
  private val ready = """resolve {"audioSource":"device_rtsp","videoReady":true}"""

  private fun mount(host: JsHost) {
    // prepare needs a mounted view, which the VIEW_UNAVAILABLE check shows; the host idles 100 ms
    // after mounting.
    host.mount(11, "MaiaAssessmentMediaPipelineView")
    host.idle(100)
  }

  /**
   * Keeps the pipeline events of one type, parsing the JSON that follows the event name.
   */
  private fun media(host: JsHost, type: String) =
    host.events.filter { it.startsWith("event MaiaAssessmentMediaPipelineEvent") }
      .map { JSONObject(it.substringAfter("MaiaAssessmentMediaPipelineEvent ")) }.filter { it.getString("type") == type }

  @Test
  fun prepareThenCaptureGivesJpegAndPcmFromTheCameraStream() {
    val host = JsHost().apply { rebindPipeline() }
    CameraMedia.camera(files.root, tint = 60, toneHz = 440).use { camera ->
      publishApNetwork(host.context)
      mount(host)
      val config = JSONObject(mapOf("rtspUrl" to camera.url, "imageMaxBytes" to 20_000, "preferredWidth" to 120, "preferredHeight" to 80))
      // The events are used as the failure message, so a failed prepare shows what the pipeline
      // sent.
      assertEquals(host.events.toString(), ready, host.settleDynamic(module, "prepare", JSONArray().put(config)).settled)
      assertEquals("resolve null", host.settle(module, "startCapture", JSONArray("[\"a1\"]")).settled)
      // A second token while capture is active is refused.
      assertEquals("CAPTURE_ALREADY_ACTIVE", host.settle(module, "startCapture", JSONArray("[\"a2\"]")).code)
      // Waits up to 10 s for at least two images and five audio blocks.
      assertTrue(host.await(10_000) { media(host, "image").size >= 2 && media(host, "audio").size >= 5 })
      assertEquals("resolve null", host.settle(module, "stopCapture", JSONArray("[\"a1\"]")).settled)

      val image = media(host, "image").first()
      val jpeg = android.util.Base64.decode(image.getString("base64"), 0)
      // byteLength must equal the decoded size, which must stay within imageMaxBytes and the
      // preferred 120x80.
      assertEquals(jpeg.size, image.getInt("byteLength"))
      assertTrue(jpeg.size <= 20_000)
      val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
      assertTrue("${bitmap.width}x${bitmap.height}", bitmap.width <= 120 && bitmap.height <= 80)
      // The camera's picture, tint and gradient: the JPEG's mean red, green and blue match it.
      val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
      val picture = androidhost.HostH264().decode(CameraMedia.h264(160, 96, 1, 60))!!.argb
      // The reference picture is decoded from the stream CameraMedia builds for tint 60. Each
      // channel's mean must be within 12 of the JPEG's.
      CameraMedia.meanRgb(picture).zip(CameraMedia.meanRgb(pixels)).forEach { (sent, got) -> assertEquals(sent, got, 12.0) }

      val blocks = media(host, "audio")
      // The earliest image or audio timestamp is 0, so timestamps count from the start of capture.
      assertEquals(0, media(host, "image").plus(blocks).minOf { it.getDouble("timestampMs") }.toInt())
      // Every audio block must hold the camera's 440 Hz tone.
      blocks.forEach { assertTrue(CameraMedia.isToneBlock(android.util.Base64.decode(it.getString("base64"), 0), 440)) }
      val count = host.events.size
      host.await(1_500) { false }
      // No event arrives in the 1.5 s after stopCapture.
      assertEquals(count, host.events.size)
    }
  }

  @Test
  fun badCallsAndARefusingOrSilentCameraReject() {
    val host = JsHost().apply { rebindPipeline() }
    CameraMedia.camera(files.root, tint = 20, toneHz = 300).use { camera ->
      publishApNetwork(host.context)
      mount(host)
      // Waits up to 40 s, long enough for the 15 s prepare timeout below.
      fun code(method: String, arg: Any) = host.settle(module, method, JSONArray().put(arg), 40_000).code
      assertEquals("PIPELINE_NOT_READY", code("startCapture", "t1"))
      assertEquals("INVALID_ATTEMPT_TOKEN", code("startCapture", " "))
      // Each of these fails with INVALID_CONFIG: a non-rtsp URL, a number, and configs with
      // imageFps 5 or audioSampleRate 44100.
      for (bad in listOf("http://camera/live", 3, JSONObject(mapOf("rtspUrl" to camera.url, "imageFps" to 5)), JSONObject(mapOf("rtspUrl" to camera.url, "audioSampleRate" to 44_100))))
        assertEquals("$bad", "INVALID_CONFIG", code("prepare", bad))
      camera.refusal = "403 Forbidden"
      assertEquals("RTSP_HANDSHAKE_FAILED", code("prepare", camera.url))
      // A transport client started again after its handshake failed reports that start too.
      val failures = java.util.concurrent.LinkedBlockingQueue<String>()
      val media = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AssessmentRtspCoreCallbacks::class.java)) { _, _, _ -> null }
      // The callbacks ignore media, and the last one queues each failure report.
      val client = AssessmentRtspTcpClient(host.context, media as AssessmentRtspCoreCallbacks, { _, _ -> }, {}, { failed, _ -> failures.add(failed) })
      // Each start must report its failure within 10 s; poll returns null on timeout, which fails
      // assertNotNull.
      repeat(2) { client.start(camera.url); assertNotNull(failures.poll(10, java.util.concurrent.TimeUnit.SECONDS)) }
      client.release()
      // PLAY succeeds but nothing streams: the first prepare is replaced, the second times out (15 s).
      camera.refusal = null
      camera.streaming = false
      val first = host.call(module, "prepare", JSONArray().put(camera.url)) as HostPromise
      assertEquals("RTSP_PREPARE_TIMEOUT", code("prepare", camera.url))
      // The first prepare is rejected with PREPARE_REPLACED once the second one starts.
      assertEquals("PREPARE_REPLACED", first.code)
      // React drops the view: prepare has no view to render to.
      host.drop(11)
      assertEquals("VIEW_UNAVAILABLE", code("prepare", camera.url))
    }
  }

  @Test
  fun ensureReadyReconnectsAfterTheCameraDropsAndDisposeFreesTheSession() {
    val host = JsHost().apply { rebindPipeline() }
    CameraMedia.camera(files.root, tint = -40, toneHz = 1000).use { camera ->
      publishApNetwork(host.context)
      mount(host)
      assertEquals(ready, host.settle(module, "prepare", JSONArray().put(camera.url)).settled)
      assertEquals(ready, host.settle(module, "ensureReady").settled)
      camera.drop()
      assertTrue(host.await(10_000) { media(host, "failure").isNotEmpty() })
      assertEquals(ready, host.settle(module, "ensureReady").settled)
      // Exactly two connections were accepted, from the prepare and from the reconnect, so the
      // first ensureReady reused the live session.
      assertEquals(2, camera.accepted.get())
      // A prepare for another camera while ensureReady waits for a fresh frame stays in charge; the
      // check is told it was replaced.
      val other = CameraMedia.camera(files.newFolder(), tint = 0, toneHz = 500)
      val check = host.call(module, "ensureReady") as HostPromise
      assertEquals(ready, host.settle(module, "prepare", JSONArray().put(other.url)).settled)
      assertTrue(host.await(20_000) { check.settled != null })
      assertEquals("PREPARE_REPLACED", check.code)
      // Only the new camera keeps a connection after the switch.
      assertTrue(host.await(5_000) { camera.connected == 0 && other.connected == 1 })
      assertEquals("resolve null", host.settle(module, "dispose").settled)
      // dispose closes the remaining connection, and capture then reports PIPELINE_NOT_READY.
      assertTrue(host.await(5_000) { camera.connected == 0 && other.connected == 0 })
      other.close()
      assertEquals("PIPELINE_NOT_READY", host.settle(module, "startCapture", JSONArray("[\"a\"]")).code)
    }
  }
}
