/*
 * Checks the build info that the registered AppOta module reports through JsHost: native build
 * code "1" and version "1.0.0". With no OTA bundle in place, the current bundle build code equals
 * the native one.
 */
package com.syvinix.maiababywork.appota

import com.syvinix.maiababywork.host.JsHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppOtaBuildInfoTest {
  @Test
  fun buildInfoComesFromTheManifestThroughTheRegisteredModule() {
    val host = JsHost()
    assertEquals("1", host.settle("AppOta", "getNativeBuildCode").value)
    assertEquals("1.0.0", host.settle("AppOta", "getNativeVersionName").value)
    assertEquals("1", host.settle("AppOta", "getCurrentBundleBuildCode", JSONArray()).value)
  }
}
