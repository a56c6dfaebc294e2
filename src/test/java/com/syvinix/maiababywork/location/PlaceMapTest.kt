/*
 * Mounts the MaiaPlaceMap view as tag 12 with a key and a starting coordinate, then feeds it a GPS
 * fix, a drag and a tap through locationSteps. It checks that the events come out in order: map
 * loaded, user location, then a move start and an idle for each gesture. The short idles let the
 * map's posted work run between steps.
 */
package com.syvinix.maiababywork.location

import com.facebook.react.bridge.JavaOnlyMap
import com.syvinix.maiababywork.host.locatingHost
import com.syvinix.maiababywork.host.locationSteps
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaceMapTest {
  @Test
  fun mapLoadsFollowsTheUserAndReportsDragsAndTaps() {
    val host = locatingHost("gps")
    host.mount(12, "MaiaPlaceMap")
    host.props(12, JavaOnlyMap.of("apiKey", "k", "coordinate", JavaOnlyMap.of("latitude", 31.2397, "longitude", 121.4997)))
    host.idle(100)
    locationSteps(host, "location-fix", "gps 31.241595 121.495194 12")
    host.idle(100)
    locationSteps(host, "map-drag", "12 100 100 300 300")
    locationSteps(host, "map-tap", "12 200 200")
    host.idle(100)
    // Events have the form "event view 12 <name> ...", so word index 3 is the event name.
    val names = host.events.map { it.split(' ')[3] }
    assertEquals(listOf("topMapLoaded", "topMapUserLocation", "topMapMoveStart", "topMapIdle", "topMapMoveStart", "topMapIdle"), names)
    // The second event is the user location, carrying the fix's accuracy of 12.
    assert(host.events[1].contains("\"accuracy\":12"))
  }
}
