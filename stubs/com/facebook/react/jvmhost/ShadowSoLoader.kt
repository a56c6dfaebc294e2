// Stand-in for React Native's native engine on the JVM host: SoLoader cannot load the Android .so
// files (Hermes, JSI, Fabric) in a JVM, so under Robolectric loading them succeeds and does nothing,
// and the feature flags, whose store lives in those libraries, are kept by RN's Java accessor.
package com.facebook.react.jvmhost

import android.content.Context
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.NativeLoaderToSoLoaderDelegate
import com.facebook.soloader.nativeloader.NativeLoader
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = SoLoader::class, isInAndroidSdk = false)
class ShadowSoLoader {
  companion object {
    @JvmStatic
    @Implementation
    fun init(context: Context, mapping: ExternalSoMapping?) {
      NativeLoader.initIfUninitialized(NativeLoaderToSoLoaderDelegate())
      // The accessor types are internal to react-android: reached by name.
      val local = Class.forName(ReactNativeFeatureFlags::class.java.name + "LocalAccessor")
      val provider: () -> Any = { local.getDeclaredConstructor().newInstance() }
      ReactNativeFeatureFlags::class.java
        .getMethod("setAccessorProvider\$ReactAndroid_release", Function0::class.java)
        .invoke(ReactNativeFeatureFlags, provider)
    }

    @JvmStatic @Implementation fun loadLibrary(name: String): Boolean = true
  }
}
