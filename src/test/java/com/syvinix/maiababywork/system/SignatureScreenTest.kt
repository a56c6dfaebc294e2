/*
 * Tests the signature screen flow in MaiaSystemSettings. transitionSignatureOrientation settles
 * only after systemSteps rotates the window and, with focus, advances frames. A token from
 * prepareContractSignatureScreen lets a wait resolve once the content reaches an orientation,
 * until finish expires it. getSignaturePresentationState reports orientation, system bar
 * visibility, size and whether a transition is pending. Rejections cover an invalid orientation,
 * an expired token, a newer transition cancelling an older one, a timeout without focus, and a
 * destroyed window; invalidate restores portrait.
 */
package com.syvinix.maiababywork.system

import android.content.pm.ActivityInfo
import com.facebook.react.bridge.ReadableMap
import com.syvinix.maiababywork.host.HostPromise
import com.syvinix.maiababywork.host.JsHost
import com.syvinix.maiababywork.host.systemSteps
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignatureScreenTest {
  private val host = JsHost()

  private fun step(line: String) = systemSteps(host, line.substringBefore(' '), line.substringAfter(' '))
  /**
   * start returns the still-pending promise so steps can run before it settles, while settle waits
   * for the result.
   */
  private fun start(method: String, vararg args: String) =
    host.call("MaiaSystemSettings", method, JSONArray(args.toList())) as HostPromise
  private fun settle(method: String, vararg args: String) = host.settle("MaiaSystemSettings", method, JSONArray(args.toList()))
  private fun state() = settle("getSignaturePresentationState").value as ReadableMap

  @Test
  fun transitionsSettleInLandscapeAndBackAndTheScreenTokenWaitsForTheContent() {
    // Window focus is needed for a landscape transition to settle, as the timeout case in the
    // second test shows.
    step("focus on")
    val landscape = start("transitionSignatureOrientation", "landscape")
    step("rotate landscape")
    assertEquals("resolve null", landscape.settled)
    val wide = state()
    assertEquals(listOf("landscape", true, true, false), listOf(wide.getString("orientation"),
      wide.getBoolean("statusBarHidden"), wide.getBoolean("navigationBarHidden"), wide.getBoolean("transitionPending")))
    assertEquals(true, wide.getDouble("width") > wide.getDouble("height"))
    val token = settle("prepareContractSignatureScreen").value as String
    val wait = start("waitForContractSignatureScreenOrientation", token, "landscape")
    // Advancing 200 frames lets the content catch up with the orientation and resolves the wait.
    step("frames 200")
    assertEquals("resolve null", wait.settled)
    // Finishing the session ends the token, so the same token cannot be waited on again.
    settle("finishContractSignatureScreen", token)
    val portrait = start("transitionSignatureOrientation", "portrait")
    step("rotate portrait")
    assertEquals("resolve null", portrait.settled)
    val tall = state()
    assertEquals(listOf("portrait", false, false), listOf(tall.getString("orientation"),
      tall.getBoolean("statusBarHidden"), tall.getBoolean("navigationBarHidden")))
  }

  @Test
  fun rejectionsCancelTimeOutExpireAndInvalidateRestoresPortrait() {
    assertEquals("SIGNATURE_ORIENTATION_INVALID", settle("transitionSignatureOrientation", "upside-down").code)
    val token = settle("prepareContractSignatureScreen").value as String
    settle("finishContractSignatureScreen", token)
    assertEquals("SIGNATURE_SESSION_EXPIRED", settle("waitForContractSignatureScreenOrientation", token, "landscape").code)
    val older = start("transitionSignatureOrientation", "landscape")
    val newer = start("transitionSignatureOrientation", "landscape")
    // The newer request cancels the older one, which rejects once the frames run.
    step("frames 50")
    assertEquals("SIGNATURE_ORIENTATION_CANCELLED", older.code)
    // Without window focus the landscape window never settles.
    step("focus off")
    step("rotate landscape")
    // Without focus, 10,000 frames pass without settling, and the newer transition times out.
    step("frames 10000")
    assertEquals("SIGNATURE_ORIENTATION_TIMEOUT", newer.code)
    host.module("MaiaSystemSettings")!!.invalidate()
    // invalidate posts its reset, so idle must run before portrait shows.
    host.idle()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.get().requestedOrientation)
    // With the activity destroyed there is no window, so even a portrait transition rejects.
    host.activity.pause().stop().destroy()
    assertEquals("SIGNATURE_WINDOW_UNAVAILABLE", settle("transitionSignatureOrientation", "portrait").code)
  }
}
