// Stand-in for the AMap SDK class com.amap.api.services.poisearch.PoiSearch (AMap's real SDK needs
// its cloud and a GL renderer, and served versions lack the called API).
package com.amap.api.services.poisearch

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.PlaceBook
import com.amap.api.services.core.PoiItem
import com.amap.api.services.core.ServiceSettings

/** Keyword search against the offline place book; answers on the main thread. */
class PoiSearch(context: Context, private val query: Query) {
  private val main = Handler(Looper.getMainLooper())
  @Volatile private var listener: OnPoiSearchListener? = null

  init {
    ServiceSettings.requirePrivacy()
  }

  /**
   * [keyword]: words that must all occur in a place's name, address or type; [category]: type
   * names or typecode prefixes joined by "|"; [city]: city name, citycode or adcode, limiting the
   * results when [cityLimit] and otherwise only ranking the city's places first. [pageNum] counts
   * from 1; [pageSize] is capped at 25 as AMap does.
   */
  class Query(internal val keyword: String, internal val category: String?, internal val city: String?) {
    var pageSize: Int = 20
    var pageNum: Int = 1
    var cityLimit: Boolean = false
  }

  interface OnPoiSearchListener {
    fun onPoiSearched(result: PoiResult?, code: Int)
    fun onPoiItemSearched(item: PoiItem?, code: Int)
  }

  fun setOnPoiSearchListener(listener: OnPoiSearchListener?) {
    this.listener = listener
  }

  fun searchPOIAsyn() {
    main.postDelayed({
      // The listener is read on delivery, so one detached meanwhile hears nothing.
      val (result, code) = search()
      listener?.onPoiSearched(result, code)
    }, ServiceSettings.cloudDelayMs)
  }

  private fun search(): Pair<PoiResult?, Int> {
    val keyCode = ServiceSettings.keyCode()
    if (keyCode != AMapException.CODE_AMAP_SUCCESS) return null to keyCode
    val words = query.keyword.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    val kinds = query.category.orEmpty().split('|').map { it.trim() }.filter { it.isNotEmpty() }
    if (words.isEmpty() && kinds.isEmpty()) return null to AMapException.CODE_INVALID_PARAMETER
    val city = query.city.orEmpty()
    return try {
      val found = PlaceBook.places.filter { p ->
        words.all { w -> listOf(p.name, p.address, p.type).any { it.contains(w, ignoreCase = true) } } &&
          (kinds.isEmpty() || kinds.any { p.type.contains(it) || p.typeCode.startsWith(it) }) &&
          (!query.cityLimit || PlaceBook.inCity(p, city))
      }
      val name = words.joinToString("")
      val ranked = found.sortedWith(
        compareBy(
          { !PlaceBook.inCity(it, city) },
          {
            when {
              name.isEmpty() -> 3
              it.name.equals(name, ignoreCase = true) -> 0
              it.name.startsWith(name, ignoreCase = true) -> 1
              it.name.contains(name, ignoreCase = true) -> 2
              else -> 3
            }
          },
          { it.name.length },
        ),
      )
      val size = query.pageSize.coerceIn(1, 25)
      val page = ranked.drop((query.pageNum.coerceAtLeast(1) - 1) * size).take(size)
      PoiResult(ArrayList(page.map(PlaceBook::poiItem))) to AMapException.CODE_AMAP_SUCCESS
    } catch (e: Exception) {
      null to AMapException.CODE_UNKNOWN_ERROR
    }
  }
}
