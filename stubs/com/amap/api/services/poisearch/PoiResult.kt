// Stand-in for the AMap SDK class com.amap.api.services.poisearch.PoiResult (AMap's real SDK needs
// its cloud and a GL renderer, and served versions lack the called API).
package com.amap.api.services.poisearch

import com.amap.api.services.core.PoiItem

/** One page of a keyword search. */
class PoiResult internal constructor(val pois: ArrayList<PoiItem>)
