// Support code for the AMap SDK stand-ins (AMap's real SDK needs its cloud and a GL renderer, and
// served versions lack the called API): the offline place book read from /amap-places.json on the
// classpath, plus the WGS-84 -> GCJ-02 conversion and distance maths the stand-ins share.
package com.amap.api.services.core

import com.amap.api.services.geocoder.AoiItem
import com.amap.api.services.geocoder.RegeocodeAddress
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal class Place(
  val name: String, val address: String, val type: String, val typeCode: String,
  val province: String, val city: String, val district: String, val adcode: String,
  val cityCode: String, val township: String, val lat: Double, val lng: Double,
)

internal class Area(
  val name: String, val type: String, val adcode: String, val lat: Double, val lng: Double, val radius: Double,
)

internal object PlaceBook {
  /** A place further than this from a point says nothing about the point's region. */
  private const val REGION_RANGE_M = 100_000.0
  /** A place this close to a point is taken as the building the point is on. */
  private const val BUILDING_RANGE_M = 30.0

  private val data: JSONObject by lazy {
    val stream = javaClass.getResourceAsStream("/amap-places.json")
      ?: throw IllegalStateException("amap-places.json is not on the classpath")
    JSONObject(stream.use { it.readBytes().toString(Charsets.UTF_8) })
  }

  val places: List<Place> by lazy {
    val list = data.getJSONArray("places")
    (0 until list.length()).map { i ->
      val o = list.getJSONObject(i)
      Place(
        o.getString("name"), o.optString("address"), o.optString("type"), o.optString("typeCode"),
        o.optString("province"), o.optString("city"), o.optString("district"), o.optString("adcode"),
        o.optString("cityCode"), o.optString("township"), o.getDouble("lat"), o.getDouble("lng"),
      )
    }
  }

  val areas: List<Area> by lazy {
    val list = data.optJSONArray("areas")
    (0 until (list?.length() ?: 0)).map { i ->
      val o = list!!.getJSONObject(i)
      Area(o.getString("name"), o.optString("type"), o.optString("adcode"), o.getDouble("lat"), o.getDouble("lng"), o.getDouble("radius"))
    }
  }

  /** Great-circle distance in metres. */
  fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = PI / 180
    val h = sin((lat2 - lat1) * r / 2).let { it * it } +
      cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).let { it * it }
    return 2 * 6_371_008.8 * asin(sqrt(h.coerceIn(0.0, 1.0)))
  }

  /** The usual rough bounding box for where GCJ-02 applies. */
  fun inChina(lat: Double, lng: Double) = lng in 72.004..137.8347 && lat in 0.8293..55.8271

  /** Public WGS-84 -> GCJ-02 formula (Krasovsky ellipsoid); returns (lat, lng). */
  fun wgsToGcj(lat: Double, lng: Double): Pair<Double, Double> {
    if (!inChina(lat, lng)) return lat to lng
    val a = 6378245.0
    val ee = 0.00669342162296594323
    val x = lng - 105.0
    val y = lat - 35.0
    val common = (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
    var dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) + common +
      (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
      (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
    var dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) + common +
      (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
      (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
    val radLat = lat / 180.0 * PI
    val magic = 1 - ee * sin(radLat) * sin(radLat)
    val sqrtMagic = sqrt(magic)
    dLat = dLat * 180.0 / (a * (1 - ee) / (magic * sqrtMagic) * PI)
    dLng = dLng * 180.0 / (a / sqrtMagic * cos(radLat) * PI)
    return (lat + dLat) to (lng + dLng)
  }

  fun poiItem(p: Place) = PoiItem(
    LatLonPoint(p.lat, p.lng), p.name, p.address, p.typeCode, p.type, p.province, p.city, p.district, p.adcode,
  )

  /** Whether [p] lies in [city], given as a city name, citycode or adcode as AMap accepts. */
  fun inCity(p: Place, city: String): Boolean {
    val c = city.trim()
    if (c.isEmpty()) return true
    if (c.all(Char::isDigit)) {
      return c == p.cityCode || c == p.adcode || (c.length == 6 && p.adcode.startsWith(c.trimEnd('0')))
    }
    val name = c.removeSuffix("市")
    return name == p.city.removeSuffix("市") || name == p.district || name == p.province.removeSuffix("市")
  }

  /**
   * Reverse geocode a GCJ-02 point: region fields from the nearest place in range, the building and
   * neighbourhood from what the point is on or in, and (when [full]) pois within [radius] metres
   * and areas that contain the point or reach within [radius] of it, nearest first.
   */
  fun describe(lat: Double, lng: Double, radius: Double, full: Boolean): RegeocodeAddress {
    val byDistance = places.map { it to distance(lat, lng, it.lat, it.lng) }.sortedBy { it.second }
    val region = byDistance.firstOrNull()?.takeIf { it.second <= REGION_RANGE_M }?.first
    val building = byDistance.firstOrNull { it.second <= BUILDING_RANGE_M }?.first?.name.orEmpty()
    val areaEdges = areas.map { it to maxOf(0.0, distance(lat, lng, it.lat, it.lng) - it.radius) }
    val neighborhood = areaEdges.filter { it.second == 0.0 }.minByOrNull { it.first.radius }?.first?.name.orEmpty()
    val nearby = byDistance.filter { it.second <= radius }
    val format = if (region == null) "" else buildString {
      append(region.province)
      if (region.city != region.province) append(region.city)
      append(region.district).append(region.township)
      append(building.ifEmpty { neighborhood }.ifEmpty { nearby.firstOrNull()?.first?.address.orEmpty() })
    }
    return RegeocodeAddress(
      province = region?.province.orEmpty(), city = region?.city.orEmpty(), district = region?.district.orEmpty(),
      adCode = region?.adcode.orEmpty(), township = region?.township.orEmpty(), formatAddress = format,
      building = building, neighborhood = neighborhood,
      pois = if (full) nearby.map { poiItem(it.first) } else emptyList(),
      aois = if (!full) emptyList() else areaEdges.filter { it.second <= radius }.sortedBy { it.second }.map { (a, d) ->
        AoiItem(a.name, a.type, a.adcode, LatLonPoint(a.lat, a.lng), d.toFloat())
      },
    )
  }
}
