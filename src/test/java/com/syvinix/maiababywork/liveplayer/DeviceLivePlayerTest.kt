/*
 * Exercises the DeviceLivePlayer view through JsHost: mounting it, setting a sourceUri prop, and
 * reading the onReady or onError view events it reports. The first test plays a CameraMedia
 * stream. It then checks that repeated or blank sources keep the same player, and that dropping
 * the view releases that player. The second test checks the error path, first with no AP network
 * published and then with one published but a refused port. publishApNetwork has to run before the
 * source is set for a stream to be attempted.
 */
package com.syvinix.maiababywork.liveplayer

import androidx.media3.common.PlaybackException
import com.facebook.react.bridge.JavaOnlyMap
import com.syvinix.maiababywork.assessment.CameraMedia
import com.syvinix.maiababywork.assessment.publishApNetwork
import com.syvinix.maiababywork.host.JsHost
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceLivePlayerTest {
  @get:Rule val files = TemporaryFolder()

  /**
   * The trailing space in the prefix keeps tag 5 from also matching events of a view tagged 50 or
   * 51.
   */
  private fun JsHost.viewEvents(tag: Int) = events.filter { it.startsWith("event view $tag ") }

  @Test
  fun cameraStreamEmitsOnReadyOnceHoldsWhenPausedAndReleasesOnDrop() {
    val host = JsHost()
    CameraMedia.camera(files.root, tint = 60, toneHz = 440).use { camera ->
      publishApNetwork(host.context)
      val view = host.mount(5, "DeviceLivePlayer")!!
      host.props(5, JavaOnlyMap.of("sourceUri", camera.url))
      // The whole event list is the failure message, so a timeout shows what the view did report
      // instead.
      assertTrue(host.events.toString(), host.await(20_000) { host.viewEvents(5).isNotEmpty() })
      val player = LiveViews.playerView(view)!!.player!!
      // The same URL padded with spaces, then a blank source with paused set, must not rebuild the
      // player or fire a second onReady.
      host.props(5, JavaOnlyMap.of("sourceUri", " ${camera.url} "))
      host.props(5, JavaOnlyMap.of("sourceUri", "", "paused", true))
      // A condition that is never true makes await just let one second of host time pass.
      host.await(1_000) { false }
      assertSame(player, LiveViews.playerView(view)!!.player)
      assertFalse(player.isPlaying || player.playWhenReady)
      assertEquals(listOf("event view 5 onReady {}"), host.viewEvents(5))

      host.drop(5)
      assertNull(LiveViews.playerView(view)!!.player)
      // The drop must also stop the RTSP loader thread, not only detach the player from its view.
      assertTrue(Thread.getAllStackTraces().keys.none { it.name == "RtspMediaPeriod" })
    }
  }

  @Test
  fun noApNetworkThenClosedPortEmitOnError() {
    val host = JsHost()
    host.mount(6, "DeviceLivePlayer")
    host.props(6, JavaOnlyMap.of("sourceUri", "rtsp://127.0.0.1:554/live"))
    // single() fails unless exactly one event was sent; the JSON payload follows the "onError "
    // marker.
    val refused = JSONObject(host.viewEvents(6).single().substringAfter("onError "))
    // A length of 2 means message and apBound are the only keys when no AP network exists.
    assertEquals("AP_NETWORK_UNAVAILABLE false 2", "${refused["message"]} ${refused["apBound"]} ${refused.length()}")

    publishApNetwork(host.context)
    // Port 0 picks a free port, and use closes the socket at once, so the later connect is
    // refused.
    val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    host.props(6, JavaOnlyMap.of("sourceUri", "rtsp://127.0.0.1:$port/live"))
    // The first event is the earlier AP error, so the refused connection is the second.
    assertTrue(host.await(20_000) { host.viewEvents(6).size == 2 })
    val error = JSONObject(host.viewEvents(6)[1].substringAfter("onError "))
    assertEquals(true, error.getBoolean("apBound"))
    assertEquals(PlaybackException.ERROR_CODE_IO_UNSPECIFIED, error.getInt("errorCode"))
    // The cause chain is formatted as the message, then " -> ", ending with the innermost
    // exception's text.
    assertTrue(error.toString(), error.getString("cause").startsWith(error.getString("message") + " -> "))
    assertTrue(error.toString(), error.getString("cause").endsWith("Connection refused"))
  }
}
