/*
 * Tests the MaiaPlace module through JsHost: privacy consent, keyword search with and without a
 * city, and reverse lookup of a point into a place, its containing areas, nearby places and
 * township. It also checks that a new query, or a cancel, rejects the one in flight. Each query
 * has to be preceded by acknowledgePrivacy(true), as every test does first. names() flattens a
 * result array into its place names for comparison.
 */
package com.syvinix.maiababywork.location

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.syvinix.maiababywork.host.HostPromise
import com.syvinix.maiababywork.host.JsHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaceTest {
  private fun args(vararg a: Any) = JSONArray(a.toList())

  /**
   * getMap is force-unwrapped, so a null entry in the result fails the test here.
   */
  private fun names(list: ReadableArray) = (0 until list.size()).map { list.getMap(it)!!.getString("name") }

  @Test
  fun searchByKeywordAndCity() {
    val host = JsHost()
    assertEquals("CONSENT_REQUIRED", host.settle("MaiaPlace", "acknowledgePrivacy", args(false)).code)
    assertEquals("resolve true", host.settle("MaiaPlace", "acknowledgePrivacy", args(true)).settled)
    // The search arguments are request id, key, keyword and city.
    val beijing = host.settle("MaiaPlace", "search", args("s", "k", "医院", "北京")).value as ReadableArray
    assertEquals(listOf("北京协和医院(东单院区)"), names(beijing))
    assertEquals("110101", beijing.getMap(0)!!.getString("adcode"))
    // An empty city searches everywhere, which gives 3 hospitals.
    val anywhere = host.settle("MaiaPlace", "search", args("s", "k", "医院", "")).value as ReadableArray
    assertEquals(3, anywhere.size())
    // A keyword of only spaces resolves to an empty list rather than rejecting.
    assertEquals(0, (host.settle("MaiaPlace", "search", args("s", "k", "  ", "")).value as ReadableArray).size())
    // An empty key rejects as a configuration error before any search is made.
    assertEquals("CONFIGURATION", host.settle("MaiaPlace", "search", args("s", "", "医院", "")).code)
  }

  @Test
  fun reverseGivesPlaceNearbyAndContainingAreas() {
    val host = JsHost()
    host.settle("MaiaPlace", "acknowledgePrivacy", args(true))
    // Reverse takes longitude before latitude: 121.5244, 31.2093.
    val found = host.settle("MaiaPlace", "reverse", args("g", "k", 121.5244, 31.2093)).value as ReadableMap
    assertEquals("上海儿童医学中心", found.getMap("place")!!.getString("name"))
    assertEquals("310115", found.getMap("place")!!.getString("adcode"))
    assertEquals(listOf("上海儿童医学中心"), names(found.getArray("containingAreas")!!))
    assertEquals(listOf("上海儿童医学中心"), names(found.getArray("nearby")!!))
    assertEquals("塘桥街道", found.getString("township"))
    // 陆家嘴中心绿地 lies within the 500 m radius but does not contain the point.
    val lujiazui = host.settle("MaiaPlace", "reverse", args("g", "k", 121.4997, 31.2397)).value as ReadableMap
    assertEquals("东方明珠广播电视塔", lujiazui.getMap("place")!!.getString("name"))
    assertEquals(emptyList<String>(), names(lujiazui.getArray("containingAreas")!!))
    // A longitude of 181 is outside the ±180 range and rejects before any lookup.
    assertEquals("INVALID_POINT", host.settle("MaiaPlace", "reverse", args("g", "k", 181.0, 31.0)).code)
  }

  @Test
  fun aNewQueryOrCancelEndsTheOneInFlight() {
    val host = JsHost()
    host.settle("MaiaPlace", "acknowledgePrivacy", args(true))
    // Starting the reverse query ends the search still in flight. Cancelling "b" then ends the
    // reverse, so both reject with the same cancelled message.
    val first = host.call("MaiaPlace", "search", args("a", "k", "广场", "")) as HostPromise
    val second = host.call("MaiaPlace", "reverse", args("b", "k", 116.3978, 39.9032)) as HostPromise
    host.call("MaiaPlace", "cancel", args("b"))
    host.idle(100)
    assertEquals("reject PLACE_FAILED 地点查询已取消", first.settled)
    assertEquals("reject PLACE_FAILED 地点查询已取消", second.settled)
  }
}
