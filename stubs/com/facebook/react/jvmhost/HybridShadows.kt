// Stand-in for React Native's native engine on the JVM host: the C++ halves of these classes
// (Hermes, Fabric's component factory, the React instance and its TurboModule manager) cannot be
// built in a JVM, so their initHybrid gives an empty HybridData instead of the null that Robolectric
// returns for a native method; their other native methods do nothing.
package com.facebook.react.jvmhost

import com.facebook.jni.HybridData
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.hermes.HermesInstance
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = HermesInstance::class, isInAndroidSdk = false)
class ShadowHermesInstance {
  companion object {
    @JvmStatic @Implementation fun initHybrid(allocInOldGenBeforeTTI: Boolean): HybridData = HybridData()
  }
}

@Implements(value = ComponentFactory::class, isInAndroidSdk = false)
class ShadowComponentFactory {
  companion object {
    @JvmStatic @Implementation fun initHybrid(): HybridData = HybridData()
  }
}

@Implements(value = DefaultTurboModuleManagerDelegate::class, isInAndroidSdk = false)
class ShadowDefaultTurboModuleManagerDelegate {
  companion object {
    @JvmStatic @Implementation fun initHybrid(cxxReactPackages: List<*>): HybridData = HybridData()
  }
}
