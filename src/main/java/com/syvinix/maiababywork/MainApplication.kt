/*
 * Builds the app's React Native host on first use and starts analytics before React Native loads.
 * onCreate pre-initialises Umeng from manifest meta-data, then calls loadReactNative. The lazy
 * reactHost block first applies any pending OTA bundle. It then builds a bundle loader that picks
 * either an OTA file or the packaged asset. Finally it creates the host from the autolinked
 * packages plus the app's own packages and the default Fabric component registry.
 */
package com.syvinix.maiababywork

import android.app.Application
import android.content.pm.PackageManager
import android.util.Log
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.JSBundleLoaderDelegate
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.ReactHostImpl
import com.syvinix.maiababywork.appota.AppOtaBundleLoader
import com.syvinix.maiababywork.appota.AppOtaPackage
import com.syvinix.maiababywork.assessment.MaiaAssessmentBroadcastTranscoderPackage
import com.syvinix.maiababywork.assessment.MaiaAssessmentMediaPipelinePackage
import com.syvinix.maiababywork.deviceliveplayer.DeviceLivePlayerPackage
import com.syvinix.maiababywork.devtools.MaiaDevtoolsFabPackage
import com.syvinix.maiababywork.location.MaiaLocationPackage
import com.syvinix.maiababywork.media.MaiaImageEditorPackage
import com.syvinix.maiababywork.pcm.MaiaPcmRecorderPackage
import com.syvinix.maiababywork.share.MaiaShareThumbPackage
import com.syvinix.maiababywork.system.MaiaSystemSettingsPackage
import com.syvinix.maiababywork.umeng.UmengPackage
import com.syvinix.maiababywork.wifi.MaiaWifiPackage
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    // Runs once, inside the lazy initialiser and before any script load, so whatever it changes in
    // the OTA state is in place before resolveBundleFilePath is first called.
    AppOtaBundleLoader.applyPendingBundleIfNeeded(applicationContext)

    // 优先加载 OTA 下发的 bundle 文件，否则回退到内置 assets
    val bundleLoader = object : JSBundleLoader() {
        override fun loadScript(delegate: JSBundleLoaderDelegate): String {
            // The path is looked up inside loadScript, at the moment the host loads the script
            // rather than when the lazy block runs; a null path selects the built-in asset bundle.
            val path = AppOtaBundleLoader.resolveBundleFilePath(applicationContext)
            val loader =
                if (path != null) {
                    JSBundleLoader.createFileLoader(path)
                } else {
                    JSBundleLoader.createAssetLoader(
                        applicationContext,
                        "assets://index.android.bundle",
                        true,
                    )
                }
            // Delegates to the chosen file or asset loader and returns whatever source URL that
            // loader reports.
            return loader.loadScript(delegate)
        }
    }
    val delegateBuilder = DefaultTurboModuleManagerDelegate.Builder()

    // The autolinked list is copied into a mutable list so the app's own native packages can be
    // appended after it.
    val packages = PackageList(this).packages.toMutableList()
    packages.add(MaiaAssessmentMediaPipelinePackage())
    packages.add(MaiaAssessmentBroadcastTranscoderPackage())
    packages.add(MaiaImageEditorPackage())
    packages.add(MaiaPcmRecorderPackage())
    packages.add(MaiaShareThumbPackage())
    packages.add(MaiaSystemSettingsPackage())
    packages.add(MaiaDevtoolsFabPackage())
    packages.add(MaiaWifiPackage())
    packages.add(DeviceLivePlayerPackage())
    packages.add(AppOtaPackage())
    packages.add(UmengPackage())
    packages.add(MaiaLocationPackage())

    val delegate =
      DefaultReactHostDelegate(
        jsMainModulePath = "index",
        jsBundleLoader = bundleLoader,
        reactPackages = packages,
        turboModuleManagerDelegateBuilder = delegateBuilder,
      )
    val componentFactory = ComponentFactory()
    // The default Fabric components are registered into the factory before the factory is handed
    // to the host.
    DefaultComponentsRegistry.register(componentFactory)
    ReactHostImpl(applicationContext, delegate, componentFactory, true, false)
  }

  override fun onCreate() {
    super.onCreate()
    // 友盟预初始化须先于 React Native 加载
    preInitUmeng()
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }

  /**
   * 友盟预初始化。仅 preInit，不 init。
   * 若 appKey 为空则跳过，不报错。
   * AppKey / Channel 读自 AndroidManifest meta-data。
   */
  private fun preInitUmeng() {
    try {
      val info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
      val meta = info.metaData
      // A missing meta-data bundle or key gives an empty key, which skips preInit; the channel
      // falls back to "official".
      val appKey = meta?.getString("UMENG_APPKEY") ?: ""
      val channel = meta?.getString("UMENG_CHANNEL") ?: "official"
      if (appKey.isNotEmpty()) {
        // Only the first eight characters of the key are written to the log.
        Log.d("Umeng", "→ preInit appKey=${appKey.take(8)}… channel=$channel")
        UMConfigure.preInit(this, appKey, channel)
        // Page collection is set to manual right after preInit, so page events come from explicit
        // calls such as those in MainActivity's onResume and onPause.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)
        Log.d("Umeng", "✓ preInit success")
      } else {
        Log.w("Umeng", "✕ preInit skipped: UMENG_APPKEY is empty (check manifestPlaceholders in build.gradle)")
      }
    } catch (t: Throwable) {
      // Any Throwable is caught and logged, so a failed analytics setup never stops onCreate from
      // going on to load React Native.
      Log.e("Umeng", "✕ preInit failed: $t")
      t.printStackTrace()
    }
  }
}
