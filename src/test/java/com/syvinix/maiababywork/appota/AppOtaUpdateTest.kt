/*
 * Tests the AppOta module end to end through JsHost, using files that the Ota helper builds and
 * serves. Bundle downloads are refused for each fault, pending bundles are promoted or dropped,
 * crashes are counted until the third clears the bundle, APKs are checked before the installer
 * opens, and reload applies a pending bundle. The folder filesDir/app-ota holds the state that the
 * module reads and writes. JUnit makes a new instance for each test, so each one gets a fresh
 * host.
 */
package com.syvinix.maiababywork.appota

import android.content.Intent
import android.provider.Settings
import com.syvinix.maiababywork.host.JsHost
import com.syvinix.maiababywork.host.Ota
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppOtaUpdateTest {
  private val host = JsHost()
  private val app = host.activity.get().application
  private val root = File(app.filesDir, "app-ota")

  /**
   * Stops whatever Ota.serve started after each test, since offer and install call serve.
   */
  @After fun stopServer() = Ota.stop()

  /**
   * All the arguments go as one JSON array; value returns what the promise resolved with.
   */
  private fun settle(method: String, vararg args: Any?) = host.settle("AppOta", method, JSONArray(args.toList()))

  private fun value(method: String, vararg args: Any?) = settle(method, *args).value

  /**
   * Builds the object downloadBundle takes. sha defaults to the real hash of the served file, and
   * the tests pass 64 zeros to force a mismatch.
   */
  private fun offer(code: String, file: String, sha: String = Ota.sha256(File(Ota.dir, file))) =
    JSONObject().put("bundle_build_code", code).put("download_url", "${Ota.serve()}/$file").put("sha256", sha)

  private fun logs() = ShadowLog.getLogsForTag("AppOta").joinToString("\n") { it.msg }

  @Test
  fun downloadRefusesEachFaultAndABundleNotSignedByTheBuiltInKey() {
    // The "none" zip has no fault of its own, but its download still resolves false with a
    // signature log, as the test name says: it is not signed by the built-in key.
    Ota.bundleZip("good", "42", "none", 300_000)
    Ota.bundleZip("nomanifest", "43", "no-manifest")
    Ota.bundleZip("appid", "44", "app-id")
    Ota.bundleZip("minnative", "45", "min-native")
    Ota.bundleZip("slip", "46", "zip-slip")
    val running = host.call("AppOta", "downloadBundle", JSONArray().put(offer("42", "good.zip")))
    assertTrue(host.await { value("isBundleDownloadInProgress") == true })
    // While the first download runs, a second one is refused at once with false.
    assertEquals(false, value("downloadBundle", offer("43", "nomanifest.zip")))
    assertTrue(host.await(20_000) { (running as com.syvinix.maiababywork.host.HostPromise).settled != null })
    assertEquals("resolve false", (running as com.syvinix.maiababywork.host.HostPromise).settled)
    // Each refusal is confirmed by its own line in the AppOta log, matched against the module's
    // log text.
    assertTrue(logs().contains("签名校验失败"))
    assertEquals(false, value("isBundleDownloadInProgress"))
    assertEquals(false, value("downloadBundle", offer("42", "good.zip", "0".repeat(64))))
    assertTrue(logs().contains("sha256 不符"))
    // The same zip is offered again once nothing is running, so this false comes from its missing
    // manifest.
    assertEquals(false, value("downloadBundle", offer("43", "nomanifest.zip")))
    assertTrue(logs().contains("缺少 manifest.json"))
    assertEquals(false, value("downloadBundle", offer("44", "appid.zip")))
    assertEquals(false, value("downloadBundle", offer("45", "minnative.zip")))
    // The app-id and min-native faults share one log text; split size minus one counts exactly two
    // occurrences.
    assertEquals(2, logs().split("manifest 校验失败").size - 1)
    assertEquals(false, value("downloadBundle", offer("46", "slip.zip")))
    // The zip-slip entry must not be written outside the bundle folder, and the refusal is logged
    // with a throwable whose message names zip-slip.
    assertFalse(File(root, "escaped.txt").exists())
    assertTrue(ShadowLog.getLogsForTag("AppOta").any { it.throwable?.message?.contains("zip-slip") == true })
    // A build code that climbs out of the OTA root is refused before a folder outside it is touched.
    val outside = File(app.filesDir, "keep/data.txt").apply { parentFile!!.mkdirs(); writeText("kept") }
    // A build code of "../keep" would point the bundle folder at filesDir/keep; the file there
    // must stay unchanged.
    assertEquals(false, value("downloadBundle", offer("../keep", "good.zip")))
    assertEquals("kept", outside.readText())
    // No refused download leaves a pending record behind.
    assertFalse(File(root, "pending.json").exists())
  }

  @Test
  fun pendingBundleBecomesCurrentAndBadOrForeignRecordsAreDropped() {
    // The second pending record replaces the first. Applying it makes 42 current, removes 41's
    // folder and leaves the crash count at 0.
    Ota.layPending(app, "41")
    Ota.layPending(app, "42")
    assertEquals(listOf(true, false, true), listOf("hasPendingBundle", "hasCurrentBundle", "hasPendingOrCurrentBundle").map { value(it, "42") })
    assertEquals(true, value("applyPendingBundleIfNeeded"))
    assertEquals(listOf(false, true, true), listOf("hasPendingBundle", "hasCurrentBundle", "hasPendingOrCurrentBundle").map { value(it, "42") })
    assertEquals("42", value("getCurrentBundleBuildCode"))
    assertFalse(File(root, "41").exists())
    assertEquals(0, value("getCrashCount"))

    val pending = File(root, "pending.json")
    // A blank bundle_dir makes the record unusable: apply returns false and deletes pending.json.
    pending.writeText(JSONObject(Ota.layPending(app, "43")).put("bundle_dir", "").toString())
    assertEquals(false, value("applyPendingBundleIfNeeded"))
    assertFalse(pending.exists())
    Ota.layPending(app, "44")
    // A pending record whose bundle file is missing is dropped the same way.
    File(root, "44/android/index.android.bundle.hbc").delete()
    assertEquals(false, value("applyPendingBundleIfNeeded"))
    assertFalse(pending.exists())
    Ota.layPending(app, "45")
    // A manifest for another app_id gets the record and the build folder deleted.
    File(root, "45/manifest.json").writeText(JSONObject().put("format", 1).put("app_id", "other").toString())
    assertEquals(false, value("applyPendingBundleIfNeeded"))
    assertFalse(pending.exists() || File(root, "45").exists())
    // A record that needs native build 7, while the app is 1, is refused and removed, and 42 stays
    // current.
    Ota.layPending(app, "46", native = "7")
    assertEquals(false, value("applyPendingBundleIfNeeded"))
    assertEquals(false, value("hasPendingBundle", "46"))
    assertFalse(File(root, "46").exists())
    assertEquals("42", value("getCurrentBundleBuildCode"))

    // clearBundle empties the OTA root, and the build code falls back to the native "1".
    assertEquals("resolve null", settle("clearBundle").settled)
    assertEquals(emptyList<String>(), root.list()!!.toList())
    assertEquals("1", value("getCurrentBundleBuildCode"))
  }

  @Test
  fun crashesCountOnlyWithACurrentBundleAndTheThirdClearsIt() {
    // With no current bundle, a crash is not counted and returns 0.
    assertEquals(0, value("recordCrash"))
    Ota.layPending(app, "42")
    value("applyPendingBundleIfNeeded")
    assertEquals(listOf(1, 2), listOf(value("recordCrash"), value("recordCrash")))
    assertEquals(2, value("getCrashCount"))
    settle("resetCrashCount")
    assertEquals(0, value("getCrashCount"))
    // After a reset, the third crash in a row clears the bundle and empties the root, so the next
    // crash counts 0 again.
    assertEquals(listOf(1, 2, 3), List(3) { value("recordCrash") })
    assertEquals(emptyList<String>(), root.list()!!.toList())
    assertEquals(0, value("recordCrash"))
  }

  @Test
  fun apkIsCheckedThenHandedToTheInstallerThroughTheFileProvider() {
    val pm = shadowOf(app.packageManager)
    // Allows unknown-source installs, so the module can go on to open the installer.
    pm.setCanRequestPackageInstalls(true)
    val base = Ota.serve()
    // Only next.apk, from this package with "2", is accepted; same.apk has "1" like the running
    // build, and other.apk comes from another package.
    Ota.apk("next", app.packageName, "2")
    Ota.apk("same", app.packageName, "1")
    Ota.apk("other", "com.example.other", "9")
    // Clears the helper's parsed-APK record, then calls downloadAndInstallApk with the URL and
    // options holding the file's hash, the given text, or JSON null.
    fun install(file: String, sha: String? = Ota.sha256(File(Ota.dir, file))) =
      Ota.forgetParsedApks().let { host.settle("AppOta", "downloadAndInstallApk", JSONArray().put("$base/$file").put(JSONObject().put("sha256", sha ?: JSONObject.NULL))) }
    assertEquals("APP_OTA_APK_FAILED", install("next.apk", "0".repeat(64)).code)
    assertEquals("APP_OTA_APK_FAILED", install("other.apk").code)
    assertEquals("APP_OTA_APK_FAILED", install("same.apk").code)
    // None of the failed attempts started an activity.
    assertEquals(null, shadowOf(app).nextStartedActivity)
    host.events.clear()
    // With sha256 null the install still resolves null, and the progress events run from 0 to 100.
    assertEquals("resolve null", install("next.apk", null).settled)
    assertEquals("event AppOtaApkDownloadProgress 0", host.events.first())
    assertEquals("event AppOtaApkDownloadProgress 100", host.events.last())
    val installer = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    // The installer gets a FileProvider content URI for app-ota/apk/update.apk, which the next
    // assertion checks byte for byte against the served APK.
    assertEquals("content://${app.packageName}.fileprovider/app_ota_apk/update.apk", installer.data.toString())
    assertEquals("application/vnd.android.package-archive", installer.type)
    assertEquals(Ota.sha256(File(Ota.dir, "next.apk")), Ota.sha256(File(root, "apk/update.apk")))

    // Without install permission the call fails, and the settings screen for unknown app sources
    // is opened instead.
    pm.setCanRequestPackageInstalls(false)
    assertEquals("APP_OTA_APK_FAILED", install("next.apk").code)
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun reloadAppliesThePendingBundleAndTheLoaderLoadsIt() {
    // Before any pending bundle exists, reload rejects with APP_OTA_NOT_READY.
    assertEquals("APP_OTA_NOT_READY", settle("reloadPendingBundle", "42").code)
    Ota.layPending(app, "42")
    assertEquals("resolve null", settle("reloadPendingBundle", "42").settled)
    assertEquals("42", value("getCurrentBundleBuildCode"))
    // The load log line comes after the promise settles, so the test waits for it.
    assertTrue(host.await { logs().contains("加载热更 bundle code=42") })
    assertEquals("resolve null", settle("restartApp").settled)
  }
}
