/*
 * Checks how an analytics module reached through JsHost gates its calls to the SDK around init.
 * Calls go in as JSON argument arrays, and whatever reached the SDK is read back from the shared
 * UmengRecord.calls list. record() empties that list on every read, so each assertion sees only
 * the calls made since the previous read. Page starts made before init are held and replayed by
 * init, while events and profile calls made before init reach nothing.
 */
package com.syvinix.maiababywork.umeng

import com.syvinix.maiababywork.host.JsHost
import com.umeng.analytics.MobclickAgent.PageMode
import com.umeng.analytics.UmengRecord
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UmengTest {
  private val host = JsHost()

  init {
    // The module keeps its init and page state in static fields, which outlive one test's app.
    listOf("currentPageName" to null, "pageStartedInSdk" to false, "sdkInitialized" to false).forEach { (name, value) ->
      UmengModule::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
  }

  /**
   * The varargs become one JSONArray, so a Kotlin null arrives as an explicit array slot for the
   * module to handle.
   */
  private fun call(method: String, vararg args: Any?) = host.call("Umeng", method, JSONArray(args.toList()))

  /** What reached the SDK since the last look. */
  private fun record(): List<List<Any?>> = synchronized(UmengRecord.calls) { UmengRecord.calls.toList().also { UmengRecord.calls.clear() } }

  /**
   * Settles init with app key "key" and channel "ch", then drains record() so that init's own SDK
   * calls don't appear in later assertions.
   */
  private fun init() = host.settle("Umeng", "init", JSONArray().put("key").put("ch")).also { record() }

  @Test
  fun preInitRunsAtStartWithTheManifestKeyElseLogsTheSkip() {
    val app = host.activity.get().application
    // When the host started, the manifest had no UMENG_APPKEY, so the module logged the skip under
    // the tag "Umeng" and sent no preInit.
    assertTrue(ShadowLog.getLogsForTag("Umeng").any { it.msg.contains("preInit skipped") })
    assertTrue(record().none { it[0] == "preInit" })
    // Puts the key into the package's manifest metadata, and onCreate then runs the startup path
    // again so that it reads the key.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
      .putString("UMENG_APPKEY", "5f00key")
    app.onCreate()
    // Only the key was set, yet the expected channel is "official", followed by the MANUAL page
    // mode.
    assertEquals(listOf(listOf("preInit", "5f00key", "official"), listOf("setPageCollectionMode", PageMode.MANUAL)), record())
  }

  @Test
  fun initResolvesReplaysTheResumeAndStartsAPageNamedBeforeItAndRejectsWhenTheSdkThrows() {
    record()
    // A page named before init sends nothing yet.
    call("onPageStart", "Home")
    assertEquals(emptyList<Any>(), record())
    assertEquals("resolve true", host.settle("Umeng", "init", JSONArray().put("key").put("ch")).settled)
    // Expected order: the SDK init, logging off, manual page mode, then the activity's resume
    // replayed as "MainActivity", and only then the held page "Home".
    assertEquals(
      listOf(
        listOf("init", "key", "ch", 1, null), listOf("setLogEnabled", false), listOf("setPageCollectionMode", PageMode.MANUAL),
        listOf("onResume", "MainActivity"), listOf("onPageStart", "Home"),
      ),
      record(),
    )
    // failNext makes the next SDK call throw, so this second init must reach the SDK and reject
    // with the throwable's message.
    UmengRecord.failNext = IllegalStateException("sdk down")
    val failed = host.settle("Umeng", "init", JSONArray().put("key").put("ch"))
    assertEquals("UMENG_INIT_FAILED sdk down", "${failed.code} ${failed.message}")
  }

  @Test
  fun pageStartsAndEndsStayPairedAcrossJsAndTheActivity() {
    init()
    // Trace: the repeated "A" sends nothing, and starting "B" first ends "A". Among the ends, "A"
    // is no longer current and "" is empty, so both send nothing, and only "B" ends.
    listOf("A", "A", "B").forEach { call("onPageStart", it) }
    listOf("A", "", "B").forEach { call("onPageEnd", it) }
    // The empty name is ignored. Starting "C" opens the page that pause then closes before
    // onPause, and that resume reopens after onResume.
    call("onPageStart", "")
    call("onPageStart", "C")
    host.activity.pause().resume()
    assertEquals(
      listOf("onPageStart A", "onPageEnd A", "onPageStart B", "onPageEnd B", "onPageStart C", "onPageEnd C", "onPause MainActivity", "onResume MainActivity", "onPageStart C"),
      record().map { it.joinToString(" ") },
    )
  }

  @Test
  fun eventsAreDroppedBeforeInitThenSentPlainOrWithTheirUsableParams() {
    call("onEvent", "early", null)
    // Only event entries are checked, because the other SDK calls are not the point here.
    assertEquals(emptyList<Any>(), record().filter { it[0].toString().startsWith("onEvent") })
    init()
    call("onEvent", "tap", null)
    // Params holding only a null, an empty object and an empty array leave nothing usable, so a
    // plain onEvent is sent.
    call("onEvent", "tap2", JSONObject().put("z", JSONObject.NULL).put("m", JSONObject()).put("a", JSONArray()))
    // The null is dropped, and the number arrives as 3.0, a Double.
    call("onEvent", "buy", JSONObject().put("ok", true).put("n", 3).put("s", "x").put("z", JSONObject.NULL))
    assertEquals(
      listOf(listOf("onEvent", "tap"), listOf("onEvent", "tap2"), listOf("onEventObject", "buy", mapOf("ok" to true, "n" to 3.0, "s" to "x"))),
      record(),
    )
  }

  @Test
  fun profileCallsReachTheSdkOnlyAfterInitAndSetDebugAlways() {
    record()
    call("onProfileSignIn", "u1", "wx")
    call("onProfileSignOff")
    call("setDebug", true)
    // Before init, only setDebug reaches the SDK, as setLogEnabled.
    assertEquals(listOf(listOf("setLogEnabled", true)), record())
    init()
    call("onProfileSignIn", "u1", "wx")
    call("onProfileSignIn", "u2", null)
    call("onProfileSignOff")
    // With a provider the SDK gets the provider first and then the user id ("wx", "u1"); a null
    // provider gives the one-argument form.
    assertEquals(listOf(listOf("onProfileSignIn", "wx", "u1"), listOf("onProfileSignIn", "u2"), listOf("onProfileSignOff")), record())
  }
}
