/*
 * Exposes point-of-interest keyword search and reverse geocoding to JavaScript as
 * promise-returning methods, with at most one query in flight at a time. Each bridge call and each
 * SDK callback is re-posted onto the main-thread handler, so the active id, pending promise,
 * timeout and SDK objects are only touched on that thread. prepare claims the slot, rejecting any
 * earlier query, and arms a 20-second timeout. done or fail then settle the promise, and clear
 * resets the state and detaches the listeners. Callbacks compare their captured id with active
 * before acting, and cancel or invalidate fail whatever query is current.
 */
package com.syvinix.maiababywork.location

import android.os.Handler
import android.os.Looper
import com.amap.api.maps.MapsInitializer
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.core.ServiceSettings
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

class MaiaPlaceModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Id of the query in flight, or null when idle; callbacks and the timeout act only while it
   * still equals their own id.
   */
  private var active: String? = null
  /**
   * Promise of the in-flight query; it is settled once, because done and fail take it and then
   * clear nulls it.
   */
  private var pending: Promise? = null
  private var deadline: Runnable? = null
  private var search: PoiSearch? = null
  private var geocoder: GeocodeSearch? = null

  override fun getName(): String = "MaiaPlace"

  @ReactMethod
  fun acknowledgePrivacy(consented: Boolean, promise: Promise) {
    handler.post {
      // Declining rejects without touching SDK settings; consenting marks privacy as shown and
      // agreed on both the search settings and the map initializer.
      if (!consented) {
        promise.reject("CONSENT_REQUIRED", "请先同意 App 隐私政策")
        return@post
      }

      try {
        ServiceSettings.updatePrivacyShow(reactApplicationContext, true, true)
        ServiceSettings.updatePrivacyAgree(reactApplicationContext, true)
        MapsInitializer.updatePrivacyShow(reactApplicationContext, true, true)
        MapsInitializer.updatePrivacyAgree(reactApplicationContext, true)
        promise.resolve(true)
      } catch (exception: Exception) {
        promise.reject("PRIVACY", exception.message ?: "地图隐私声明失败")
      }
    }
  }

  @ReactMethod
  fun cancel(id: String) {
    handler.post {
      // Only the current id is cancelled; a stale or unknown id is ignored, and the cancelled
      // promise is rejected with PLACE_FAILED.
      if (active == id) fail("地点查询已取消")
    }
  }

  @ReactMethod
  fun search(id: String, key: String, keyword: String, city: String, promise: Promise) {
    handler.post {
      // A blank keyword resolves an empty array without claiming the slot, so a query already in
      // flight keeps running.
      if (keyword.isBlank()) {
        promise.resolve(Arguments.createArray())
        return@post
      }
      try {
        // prepare rejects this promise itself when the key is blank; otherwise this query replaces
        // any earlier one.
        if (!prepare(id, key, promise)) return@post

        val query = PoiSearch.Query(keyword, "", city).apply {
          // Only the first page is requested, so at most 20 results come back.
          pageSize = 20
          pageNum = 1
          // 仅在给出城市时限定城市范围。
          cityLimit = city.isNotBlank()
        }
        val builtSearch = PoiSearch(reactApplicationContext, query)
        builtSearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
          override fun onPoiSearched(result: PoiResult?, code: Int) {
            handler.post {
              // A late callback for a query that was superseded, cancelled or timed out sees a
              // different active id and does nothing.
              if (active != id) return@post
              // Any code other than CODE_AMAP_SUCCESS, or a missing result, is treated as failure.
              if (code != AMapException.CODE_AMAP_SUCCESS || result == null) {
                fail("地点搜索失败，请检查网络后重试")
                return@post
              }
              val places = Arguments.createArray()
              // poi drops entries without coordinates, so the array can be shorter than
              // result.pois.
              result.pois.orEmpty().forEach { item -> poi(item)?.let(places::pushMap) }
              done(places)
            }
          }

          override fun onPoiItemSearched(item: PoiItem?, code: Int) = Unit
        })
        builtSearch.searchPOIAsyn()
        // Kept so clear can detach the listener if the query ends some other way.
        search = builtSearch
      } catch (exception: Exception) {
        // If prepare already claimed the slot for this id, fail also removes the timeout;
        // otherwise this promise is rejected directly and the slot is left alone.
        if (active == id) fail("地点搜索暂不可用，请重试") else promise.reject("PLACE_FAILED", "地图服务暂不可用")
      }
    }
  }

  @ReactMethod
  fun reverse(id: String, key: String, longitude: Double, latitude: Double, promise: Promise) {
    handler.post {
      // Rejects NaN, infinities and out-of-range values, for example longitude 181 or latitude
      // -91, before any slot is claimed.
      if (!longitude.isFinite() || !latitude.isFinite() || kotlin.math.abs(longitude) > 180 || kotlin.math.abs(latitude) > 90) {
        promise.reject("INVALID_POINT", "请选择有效的地图位置")
        return@post
      }
      try {
        if (!prepare(id, key, promise)) return@post

        val builtGeocoder = GeocodeSearch(reactApplicationContext)
        builtGeocoder.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
          override fun onRegeocodeSearched(result: RegeocodeResult?, code: Int) {
            handler.post {
              if (active != id) return@post
              val address = result?.regeocodeAddress
              if (code != AMapException.CODE_AMAP_SUCCESS || address == null) {
                fail("未能识别此处地址，请重试或选择附近的小区")
                return@post
              }

              val place = Arguments.createMap().apply {
                // Uses the building name when it is not blank, then the neighborhood, then an
                // empty string.
                putString("name", address.building?.takeIf(String::isNotBlank) ?: address.neighborhood.orEmpty())
                putString("address", address.formatAddress.orEmpty())
                putString("province", address.province.orEmpty())
                putString("city", address.city.orEmpty())
                putString("district", address.district.orEmpty())
                putString("adcode", address.adCode.orEmpty())
                putDouble("longitude", longitude)
                putDouble("latitude", latitude)
              }
              val nearby = Arguments.createArray()
              address.pois.orEmpty().forEach { item -> poi(item)?.let(nearby::pushMap) }
              val containingAreas = Arguments.createArray()
              address.aois.orEmpty().forEach { area ->
                val center = area.aoiCenterPoint ?: return@forEach
                // Skips areas without a center point and areas whose reported distance is not
                // exactly 0.
                if (area.distance != 0f) return@forEach
                containingAreas.pushMap(Arguments.createMap().apply {
                  putString("name", area.aoiName.orEmpty())
                  // Areas carry no address here; an empty string keeps the key shape close to the
                  // nearby entries, which also have typeDescription.
                  putString("address", "")
                  putString("typeCode", area.type.orEmpty())
                  putString("province", address.province.orEmpty())
                  putString("city", address.city.orEmpty())
                  putString("district", address.district.orEmpty())
                  putString("adcode", area.adCode.orEmpty())
                  putDouble("longitude", center.longitude)
                  putDouble("latitude", center.latitude)
                })
              }
              done(Arguments.createMap().apply {
                putMap("place", place)
                putArray("nearby", nearby)
                putArray("containingAreas", containingAreas)
                putString("neighborhood", address.neighborhood.orEmpty())
                putString("township", address.township.orEmpty())
              })
            }
          }

          override fun onGeocodeSearched(result: GeocodeResult?, code: Int) = Unit
        })
        // LatLonPoint takes latitude first; 500 is the query radius.
        builtGeocoder.getFromLocationAsyn(RegeocodeQuery(LatLonPoint(latitude, longitude), 500f, "autonavi").apply {
          // all 才返回 pois 与 aois。
          extensions = "all"
        })
        geocoder = builtGeocoder
      } catch (exception: Exception) {
        if (active == id) fail("地址查询暂不可用，请重试") else promise.reject("PLACE_FAILED", "地图服务暂不可用")
      }
    }
  }

  /**
   * A blank key is rejected before the current query is disturbed. After that, any earlier query
   * is failed first, because overwriting pending would otherwise leave the old promise unsettled
   * forever.
   */
  private fun prepare(id: String, key: String, promise: Promise): Boolean {
    if (key.isBlank()) {
      promise.reject("CONFIGURATION", "地图配置缺失，请联系平台客服")
      return false
    }
    // This rejects the older promise and removes its timeout and listeners before the new state is
    // written.
    if (active != null) fail("地点查询已取消")
    ServiceSettings.getInstance().setApiKey(key)
    ServiceSettings.updatePrivacyShow(reactApplicationContext, true, true)
    ServiceSettings.updatePrivacyAgree(reactApplicationContext, true)
    active = id
    pending = promise
    val runnable = Runnable {
      // The id check means a timeout firing after its query has already ended cannot fail a newer
      // one.
      if (active == id) fail("地点查询超时，请重试")
    }
    deadline = runnable
    handler.postDelayed(runnable, 20_000)
    return true
  }

  private fun done(value: Any?) {
    // pending is read before clear nulls it, so the promise is settled only after the module is
    // idle again; when idle, nothing happens.
    val promise = pending
    clear()
    promise?.resolve(value)
  }

  private fun fail(message: String) {
    val promise = pending
    clear()
    promise?.reject("PLACE_FAILED", message)
  }

  /**
   * Detaching the listeners stops abandoned SDK requests from delivering results, alongside the
   * active-id check in each callback.
   */
  private fun clear() {
    active = null
    pending = null
    deadline?.let(handler::removeCallbacks)
    deadline = null
    search?.setOnPoiSearchListener(null)
    geocoder?.setOnGeocodeSearchListener(null)
    search = null
    geocoder = null
  }

  /**
   * Returns null when the item has no coordinates; missing text fields become empty strings.
   */
  private fun poi(item: PoiItem): WritableMap? {
    val point = item.latLonPoint ?: return null
    return Arguments.createMap().apply {
      putString("name", item.title.orEmpty())
      putString("address", item.snippet.orEmpty())
      putString("typeCode", item.typeCode.orEmpty())
      putString("typeDescription", item.typeDes.orEmpty())
      putString("province", item.provinceName.orEmpty())
      putString("city", item.cityName.orEmpty())
      putString("district", item.adName.orEmpty())
      putString("adcode", item.adCode.orEmpty())
      putDouble("longitude", point.longitude)
      putDouble("latitude", point.latitude)
    }
  }

  override fun invalidate() {
    // Posted so the failure runs on the main thread like every other state change; it does nothing
    // when no query is pending.
    handler.post { fail("地点查询已取消") }
    super.invalidate()
  }
}
