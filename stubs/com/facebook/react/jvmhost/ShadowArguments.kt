// Stand-in for React Native's native engine on the JVM host: WritableNativeMap/Array are backed by
// C++ (folly::dynamic); under Robolectric, Arguments builds RN's Java-backed JavaOnlyMap/Array.
package com.facebook.react.jvmhost

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = Arguments::class, isInAndroidSdk = false)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}
