/*
 * Tests the MaiaSystemSettings module through JsHost, with systemSteps changing the simulated
 * build, location, Bluetooth, available settings screens and window. Environment checks are read
 * after each step. Opening a settings screen starts the specific screen if it exists, falls back
 * to general settings, or returns false. Orientation locks set the requested orientation and the
 * window background. A second class checks MaiaTypographyMetrics scaling under xhdpi density and a
 * 1.3 font scale, and its rejection of bad entries.
 */
package com.syvinix.maiababywork.system

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import com.syvinix.maiababywork.host.JsHost
import com.syvinix.maiababywork.host.systemSteps
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

private const val M = "MaiaSystemSettings"

@RunWith(RobolectricTestRunner::class)
class MaiaSystemSettingsTest {
  private val host = JsHost()

  /**
   * A step line splits at its first space into the step name and its argument.
   */
  private fun step(line: String) = systemSteps(host, line.substringBefore(' '), line.substringAfter(' '))
  private fun value(method: String, vararg args: String) = host.settle(M, method, JSONArray(args.toList())).value

  @Test
  fun environmentChecksReadBuildCgroupLocationAndBluetooth() {
    assertEquals(false, value("isRunningInZhuoyitong"))
    // The environment check reads the build display string, which this step replaces.
    step("build-display AP3A.zyt.1")
    assertEquals(true, value("isRunningInZhuoyitong"))
    step("location off")
    assertEquals(false, value("isGpsLocationEnabled"))
    step("location on")
    assertEquals(true, value("isGpsLocationEnabled"))
    // A device with no Bluetooth adapter reports Bluetooth as disabled.
    step("bluetooth none")
    assertEquals(false, value("isBluetoothEnabled"))
    step("bluetooth on")
    assertEquals(true, value("isBluetoothEnabled"))
  }

  @Test
  fun settingsScreensStartAsNewTaskFallBackToGeneralAndFailWhenNoneExists() {
    val started = shadowOf(host.activity.get().application)
    step("settings-screens all")
    assertEquals(true, value("openBluetoothSettings"))
    // nextStartedActivity pops started intents in order, so each read sees only the intent from
    // the call just before it.
    assertEquals("android.settings.BLUETOOTH_SETTINGS", started.nextStartedActivity.action)
    step("settings-screens general")
    assertEquals(true, value("openLocationSourceSettings"))
    val fallback = started.nextStartedActivity
    assertEquals(Settings.ACTION_SETTINGS, fallback.action)
    // The module starts screens from the application context, and the NEW_TASK flag makes that
    // possible.
    assertEquals(true, fallback.flags and android.content.Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    step("settings-screens none")
    assertEquals(false, value("openWifiSettings"))
    // With no settings screen available the call returns false and starts nothing.
    assertNull(started.nextStartedActivity)
  }

  @Test
  fun orientationLocksSetOrientationBarsAndBackground() {
    val activity = host.activity.get()
    host.call(M, "lockScreenToLandscape")
    // The lock is posted to the UI thread, so idle has to run before the activity shows it.
    host.idle()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    // Landscape also paints the decor background black, and portrait sets it back to white.
    assertEquals(Color.BLACK, (activity.window.decorView.background as ColorDrawable).color)
    host.call(M, "lockScreenToPortrait")
    host.idle()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    assertEquals(Color.WHITE, (activity.window.decorView.background as ColorDrawable).color)
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class MaiaTypographyMetricsTest {
  @Test
  fun metricsFollowDensityAndFontScaleAndRejectBadEntries() {
    // xhdpi (density 2) and font scale 1.3, which API 34+ applies along its non-linear curve.
    RuntimeEnvironment.setFontScale(1.3f)
    val host = JsHost()
    fun resolve(vararg args: Any) = host.call("MaiaTypographyMetrics", "resolveMetrics", JSONArray(args.toList()))
    // 12 becomes 16 and 17 becomes 21, where a flat ×1.3 would give 15.6 and 22.1, so the scale is
    // not linear. Line heights come back as floats widened to double, hence 21.600000381469727.
    assertEquals("""{"fontSizes":[16,21],"lineHeights":[21.600000381469727]}""", com.syvinix.maiababywork.host.toJson(resolve(JSONArray("[12, 17]"), JSONArray("[18]"), 1.5)))
    for (bad in listOf("[-1]", "[\"12\"]")) {
      // The host wraps module exceptions, so the original error is the cause. A negative size and
      // a string entry may each fail with either type.
      val error = runCatching { resolve(JSONArray(bad), JSONArray(), 1.5) }.exceptionOrNull()?.cause
      assertEquals(true, error is IllegalArgumentException || error is ClassCastException)
    }
  }
}
