/*
 * Boots the app through JsHost and checks its start-up wiring. The activity reaches RESUMED with
 * BootTheme declared and AppTheme as the post-splash theme, and every expected module and view
 * manager name is registered. The bundle loader reads the asset bundle until an OTA bundle is laid
 * out as pending, and the file bundle after that.
 */
package com.syvinix.maiababywork

import android.util.TypedValue
import androidx.lifecycle.Lifecycle
import com.facebook.react.bridge.JSBundleLoaderDelegate
import com.syvinix.maiababywork.host.JsHost
import java.io.File
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun appStartsWithEveryPackageAndBootTheme() {
    val host = JsHost()
    val activity = host.activity.get()
    assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
    // Reads the theme from the activity's manifest entry, not from the theme currently applied.
    assertEquals(R.style.BootTheme, activity.packageManager.getActivityInfo(activity.componentName, 0).theme)
    val post = TypedValue()
    // With resolveRefs true, resourceId holds the id of the style the attribute points to.
    activity.theme.resolveAttribute(com.zoontek.rnbootsplash.R.attr.postBootSplashTheme, post, true)
    assertEquals(R.style.AppTheme, post.resourceId)
    val names =
      listOf(
        "AppOta", "Umeng", "MaiaLocation", "MaiaPlace", "MaiaImageEditor", "MaiaPcmRecorder",
        "MaiaSystemSettings", "MaiaTypographyMetrics", "MaiaWifi", "DeviceApWebSocket",
        "MaiaAssessmentMediaPipeline", "MaiaAssessmentBroadcastTranscoder",
      )
    // The list minus the keys leaves the names that are not registered, so a failure shows the
    // missing ones; extra registered names do not fail the test.
    assertEquals(emptyList<String>(), names - host.modules.keys)
    assertEquals(
      emptyList<String>(),
      listOf("MaiaPlaceMap", "MaiaAssessmentMediaPipelineView", "DeviceLivePlayer") - host.viewManagers.keys,
    )
  }

  @Test
  fun bundleLoaderPicksTheOtaBundleOnceCurrentElseTheAssetBundle() {
    val host = JsHost()
    val loader = host.hostDelegate().jsBundleLoader
    assertEquals("assets assets://index.android.bundle", load(loader))

    // A bundle laid exactly as AppOta's downloadBundle leaves a pending one.
    val app = host.activity.get().application
    // The files mimic a finished download: the build folder, its .hbc bundle, its manifest, and
    // pending.json pointing at both, with build code 1 as the native code.
    val root = File(app.filesDir, "app-ota")
    val dir = File(root, "42").apply { File(this, "android").mkdirs() }
    File(dir, "android/index.android.bundle.hbc").writeText("bundle")
    File(dir, "manifest.json").writeText(
      JSONObject().put("format", 1).put("app_id", "nanny").put("bundle_build_code", "42")
        .put("min_native_build_code", "1").toString()
    )
    File(root, "pending.json").writeText(
      JSONObject().put("bundle_build_code", "42").put("bundle_dir", dir.absolutePath)
        .put("bundle_path", File(dir, "android/index.android.bundle.hbc").absolutePath)
        .put("native_build_code", "1").toString()
    )
    // The same loader object now loads the file, so the choice is made on each loadScript and not
    // when the loader is built.
    assertEquals("file ${File(dir, "android/index.android.bundle.hbc").absolutePath}", load(loader))
  }

  private fun load(loader: com.facebook.react.bridge.JSBundleLoader): String {
    var loaded = ""
    // A dynamic proxy stands in for the delegate and records which load method ran: for assets the
    // URL is the second argument, for a file the path is the first.
    val delegate =
      Proxy.newProxyInstance(javaClass.classLoader, arrayOf(JSBundleLoaderDelegate::class.java)) { _, method, args ->
        when (method.name) {
          "loadScriptFromAssets" -> loaded = "assets ${args[1]}"
          "loadScriptFromFile" -> loaded = "file ${args[0]}"
        }
        null
      } as JSBundleLoaderDelegate
    loader.loadScript(delegate)
    return loaded
  }
}
