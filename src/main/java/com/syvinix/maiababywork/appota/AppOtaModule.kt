/*
 * Exposes the app's OTA operations to JavaScript as the React Native module "AppOta". Each bridge
 * method forwards to AppOtaBundleLoader or AppOtaApkInstaller and settles its Promise with the
 * result, or rejects it with an error code specific to that method when an exception is thrown.
 * Bundle and APK downloads run on a newly started thread, so the bridge call returns at once.
 * Reloads run on the UI thread. APK download progress reaches JS as events, and the no-op
 * addListener and removeListeners methods exist to support that. The loader's download-in-progress
 * flag is read both by JS and by reloadPendingBundle before it reloads.
 */
package com.syvinix.maiababywork.appota

import android.os.Build
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class AppOtaModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "AppOta"

  /**
   * Called from the installer's progress callback on the download thread. When no React instance
   * is active, the event is dropped instead of emitted.
   */
  private fun emitApkDownloadProgress(progressPercent: Int) {
    if (!reactContext.hasActiveReactInstance()) return
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(APK_DOWNLOAD_PROGRESS_EVENT, progressPercent)
  }

  @ReactMethod
  fun getNativeBuildCode(promise: Promise) {
    try {
      promise.resolve(AppOtaBundleLoader.getNativeBuildCode(reactContext))
    } catch (error: Exception) {
      promise.reject("APP_OTA_NATIVE_READ_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun getNativeVersionName(promise: Promise) {
    try {
      promise.resolve(AppOtaBundleLoader.getNativeVersionName(reactContext))
    } catch (error: Exception) {
      promise.reject("APP_OTA_NATIVE_READ_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun getClientDeviceInfo(promise: Promise) {
    // This method never rejects. orEmpty turns any null Build string into "", so JS always
    // receives strings, and apiLevel is the integer SDK_INT.
    val payload: WritableMap = Arguments.createMap()
    payload.putString("brand", Build.BRAND.orEmpty())
    payload.putString("manufacturer", Build.MANUFACTURER.orEmpty())
    payload.putString("model", Build.MODEL.orEmpty())
    payload.putString("device", Build.DEVICE.orEmpty())
    payload.putString("systemName", "Android")
    payload.putString("systemVersion", Build.VERSION.RELEASE.orEmpty())
    payload.putInt("apiLevel", Build.VERSION.SDK_INT)
    promise.resolve(payload)
  }

  @ReactMethod
  fun getCurrentBundleBuildCode(promise: Promise) {
    try {
      promise.resolve(AppOtaBundleLoader.getCurrentBundleBuildCode(reactContext))
    } catch (error: Exception) {
      promise.reject("APP_OTA_READ_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun downloadBundle(offer: ReadableMap, promise: Promise) {
    // Every call starts its own unpooled thread, so concurrent calls are not serialized here. The
    // promise is settled from that worker thread.
    Thread {
      try {
        promise.resolve(AppOtaBundleLoader.downloadBundle(reactContext, offer))
      } catch (error: Exception) {
        promise.reject("APP_OTA_DOWNLOAD_FAILED", error.message, error)
      }
    }.start()
  }

  @ReactMethod
  fun applyPendingBundleIfNeeded(promise: Promise) {
    try {
      promise.resolve(AppOtaBundleLoader.applyPendingBundleIfNeeded(reactContext))
    } catch (error: Exception) {
      promise.reject("APP_OTA_APPLY_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun clearBundle(promise: Promise) {
    try {
      AppOtaBundleLoader.clearBundle(reactContext)
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("APP_OTA_CLEAR_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun getCrashCount(promise: Promise) {
    try {
      promise.resolve(AppOtaBundleLoader.getCrashCount(reactContext))
    } catch (error: Exception) {
      promise.reject("APP_OTA_CRASH_READ_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun recordCrash(promise: Promise) {
    try {
      promise.resolve(AppOtaBundleLoader.recordCrash(reactContext))
    } catch (error: Exception) {
      promise.reject("APP_OTA_CRASH_WRITE_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun resetCrashCount(promise: Promise) {
    try {
      AppOtaBundleLoader.resetCrashCount(reactContext)
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("APP_OTA_CRASH_RESET_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun downloadAndInstallApk(url: String, options: ReadableMap?, promise: Promise) {
    // A hash is passed only when options contains a non-null "sha256". A null map, a missing key
    // or a null value all give null.
    val expectedSha256 =
      if (options != null && options.hasKey("sha256") && !options.isNull("sha256")) {
        options.getString("sha256")
      } else {
        null
      }
    Thread {
      try {
        AppOtaApkInstaller.downloadAndInstall(reactContext, url, expectedSha256) { progressPercent ->
          emitApkDownloadProgress(progressPercent)
        }
        // Resolves only after downloadAndInstall returns without throwing, so JS sees completion
        // only after the whole install call has finished.
        promise.resolve(null)
      } catch (error: Exception) {
        promise.reject("APP_OTA_APK_FAILED", error.message, error)
      }
    }.start()
  }

  // Nếu true → download bundle đang chạy.
  @ReactMethod
  fun isBundleDownloadInProgress(promise: Promise) {
    // Reads the loader's flag directly, with no try/catch and no reject path.
    promise.resolve(AppOtaBundleLoader.isDownloadInProgress)
  }

  @ReactMethod
  fun hasPendingOrCurrentBundle(bundleBuildCode: String, promise: Promise) {
    try {
      promise.resolve(AppOtaBundleLoader.hasPendingOrCurrentBundle(reactContext, bundleBuildCode))
    } catch (error: Exception) {
      promise.reject("APP_OTA_STATE_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun hasCurrentBundle(bundleBuildCode: String, promise: Promise) {
    try {
      promise.resolve(AppOtaBundleLoader.hasCurrentBundle(reactContext, bundleBuildCode))
    } catch (error: Exception) {
      promise.reject("APP_OTA_STATE_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun hasPendingBundle(bundleBuildCode: String, promise: Promise) {
    try {
      promise.resolve(AppOtaBundleLoader.hasPendingBundle(reactContext, bundleBuildCode))
    } catch (error: Exception) {
      promise.reject("APP_OTA_STATE_FAILED", error.message, error)
    }
  }

  // Reload an toàn: không hiện dialog — từ chối khi download đang chạy hoặc bundle pending
  // không còn hợp lệ.
  @ReactMethod
  fun reloadPendingBundle(bundleBuildCode: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        val reactHost = (reactContext.applicationContext as ReactApplication).reactHost
        // The checks short-circuit in order: a host exists, no download is running, a pending
        // bundle matches bundleBuildCode, applying it returns true, and a bundle file path then
        // resolves. applyPendingBundleIfNeeded runs only if the first three checks pass, so a
        // failure on any of those leaves the pending bundle unapplied. A failure after applying
        // still rejects, even though the apply has already happened.
        if (reactHost == null ||
          AppOtaBundleLoader.isDownloadInProgress ||
          !AppOtaBundleLoader.hasPendingBundle(reactContext, bundleBuildCode) ||
          !AppOtaBundleLoader.applyPendingBundleIfNeeded(reactContext) ||
          AppOtaBundleLoader.resolveBundleFilePath(reactContext) == null
        ) {
          promise.reject("APP_OTA_NOT_READY", "Pending update is no longer available")
          return@runOnUiThread
        }
        // Resolved before reload so that the JS caller gets its answer before the host starts
        // reloading.
        promise.resolve(null)
        reactHost.reload("Apply downloaded OTA bundle")
      } catch (error: Exception) {
        promise.reject("APP_OTA_RESTART_FAILED", error.message, error)
      }
    }
  }

  // Reload React host để nạp bundle OTA mới nếu có.
  @ReactMethod
  fun restartApp(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      // Unlike reloadPendingBundle, this checks neither the download state nor any pending bundle.
      // It reloads as long as a host exists.
      val reactHost = (reactContext.applicationContext as ReactApplication).reactHost
      if (reactHost == null) {
        promise.reject("APP_OTA_RESTART_FAILED", "React host is unavailable")
        return@runOnUiThread
      }
      promise.resolve(null)
      reactHost.reload("App OTA restart")
    }
  }

  // Bắt buộc cho NativeEventEmitter phía JS; không làm gì tại đây vì module gọi
  // getJSModule(...).emit(...) trực tiếp ở trên.
  @ReactMethod
  fun addListener(eventName: String) {}

  /**
   * Required no-op counterpart to addListener.
   */
  @ReactMethod
  fun removeListeners(count: Int) {}

  companion object {
    // Tên event gửi tiến độ tải APK cho JS.
    private const val APK_DOWNLOAD_PROGRESS_EVENT = "AppOtaApkDownloadProgress"
  }
}
