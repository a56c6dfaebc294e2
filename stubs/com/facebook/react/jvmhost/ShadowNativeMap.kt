// Stand-in for React Native's native engine on the JVM host: the C++ half of ReadableNativeMap and
// WritableNativeMap (a folly::dynamic object) is kept in a Java map, so the maps RN builds itself
// (DeviceInfo's display metrics) are written, copied, compared and read as on a phone.
package com.facebook.react.jvmhost

import com.facebook.react.bridge.ReadableNativeMap
import com.facebook.react.bridge.WritableNativeMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(value = ReadableNativeMap::class, isInAndroidSdk = false)
open class ShadowReadableNativeMap {
  val entries = LinkedHashMap<String, Any?>()

  @Implementation protected fun importKeys(): Array<String> = entries.keys.toTypedArray()

  @Implementation protected fun importValues(): Array<Any?> = entries.values.toTypedArray()
}

/** Numbers come back as Double and a put map as a copy, as the C++ map hands them to Java. */
@Implements(value = WritableNativeMap::class, isInAndroidSdk = false)
class ShadowWritableNativeMap : ShadowReadableNativeMap() {
  @Implementation fun putBoolean(key: String, value: Boolean) { entries[key] = value }

  @Implementation fun putDouble(key: String, value: Double) { entries[key] = value }

  @Implementation fun putInt(key: String, value: Int) { entries[key] = value.toDouble() }

  @Implementation fun putString(key: String, value: String?) { entries[key] = value }

  @Implementation protected fun putNativeMap(key: String, value: ReadableNativeMap?) {
    entries[key] = value?.let { WritableNativeMap().apply { merge(it) } }
  }

  @Implementation protected fun mergeNativeMap(source: ReadableNativeMap) {
    entries.putAll(Shadow.extract<ShadowReadableNativeMap>(source).entries)
  }
}
