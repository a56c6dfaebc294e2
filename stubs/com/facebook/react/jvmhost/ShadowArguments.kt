// Stand-in for React Native's native engine on the JVM host: WritableNativeMap/Array are backed by
// C++ (folly::dynamic); under Robolectric, Arguments builds RN's Java-backed JavaOnlyMap/Array, and
// the arguments of an event RN sends to JS itself (fromJavaArgs) take such a map as the native map
// that RN's createMap would have made.
package com.facebook.react.jvmhost

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

@Implements(value = Arguments::class, isInAndroidSdk = false)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()

    @JvmStatic @Implementation fun fromJavaArgs(args: Array<Any?>): WritableNativeArray =
      reflector(ArgumentsReflector::class.java)
        .fromJavaArgs(args.map { if (it is JavaOnlyMap) Arguments.makeNativeMap(it.toHashMap()) else it }.toTypedArray())
  }

  @ForType(Arguments::class)
  interface ArgumentsReflector {
    @Static @Direct fun fromJavaArgs(args: Array<Any?>): WritableNativeArray
  }
}
