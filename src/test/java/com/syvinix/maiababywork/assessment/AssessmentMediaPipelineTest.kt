package com.syvinix.maiababywork.assessment

import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.uimanager.ThemedReactContext
import com.syvinix.maiababywork.host.JsHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssessmentMediaPipelineTest {
  @get:Rule val files = TemporaryFolder()
  private val module = "MaiaAssessmentMediaPipeline"
  private val ready = """resolve {"audioSource":"device_rtsp","videoReady":true}"""

  private fun mount(host: JsHost) {
    val manager = host.viewManagers.getValue("MaiaAssessmentMediaPipelineView")
    val view = manager.createView(11, ThemedReactContext(host.context, host.activity.get(), null, -1), null, null, null)
    host.activity.get().findViewById<ViewGroup>(android.R.id.content)
      .addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    host.idle(100)
  }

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
      assertEquals(host.events.toString(), ready, host.settleDynamic(module, "prepare", JSONArray().put(config)).settled)
      assertEquals("resolve null", host.settle(module, "startCapture", JSONArray("[\"a1\"]")).settled)
      assertEquals("CAPTURE_ALREADY_ACTIVE", host.settle(module, "startCapture", JSONArray("[\"a2\"]")).code)
      assertTrue(host.await(10_000) { media(host, "image").size >= 2 && media(host, "audio").size >= 5 })
      assertEquals("resolve null", host.settle(module, "stopCapture", JSONArray("[\"a1\"]")).settled)

      val image = media(host, "image").first()
      val jpeg = android.util.Base64.decode(image.getString("base64"), 0)
      assertEquals(jpeg.size, image.getInt("byteLength"))
      assertTrue(jpeg.size <= 20_000)
      val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
      assertTrue("${bitmap.width}x${bitmap.height}", bitmap.width <= 120 && bitmap.height <= 80)

      val sent = CameraMedia.alawPcm(440)
      val blocks = media(host, "audio")
      assertEquals(0, media(host, "image").plus(blocks).minOf { it.getDouble("timestampMs") }.toInt())
      blocks.forEach { block ->
        val pcm = android.util.Base64.decode(block.getString("base64"), 0)
        assertEquals(1_280, pcm.size)
        assertTrue((0 until sent.size step 1_280).any { at -> (0 until 1_280).all { pcm[it] == sent[(at + it) % sent.size] } })
      }
      val count = host.events.size
      host.await(1_500) { false }
      assertEquals(count, host.events.size)
    }
  }
}
