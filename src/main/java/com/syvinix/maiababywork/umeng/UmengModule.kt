/*
 * Passes JavaScript analytics calls to the Umeng SDK while tracking a single current page. Page
 * state lives in volatile companion fields, which every module instance and the static host pause
 * and resume hooks share. init runs on the main thread, then resumes the session if the activity
 * is already resumed and starts any page JavaScript named earlier. Events and profile calls are
 * dropped until init succeeds. SDK failures are logged rather than surfaced, except in init, which
 * rejects its promise.
 */
package com.syvinix.maiababywork.umeng

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import kotlin.jvm.JvmStatic

class UmengModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "Umeng"

  @ReactMethod
  fun init(appKey: String, channel: String, promise: Promise) {
    Log.d(TAG, "→ init appKey=${appKey.take(8)}… channel=$channel")
    mainHandler.post {
      try {
        UMConfigure.init(
          reactApplicationContext,
          appKey,
          channel,
          UMConfigure.DEVICE_TYPE_PHONE,
          null,
        )
        UMConfigure.setLogEnabled(false)
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)
        // Must be set before startCurrentPageInSdk, which returns early while it is false; a page
        // name received before init is started here.
        sdkInitialized = true
        resumeSessionIfActivityResumed(reactApplicationContext.currentActivity)
        startCurrentPageInSdk("afterInit")
        Log.d(TAG, "✓ init success (debug=false)")
        promise.resolve(true)
      } catch (throwable: Throwable) {
        Log.e(TAG, "✕ init failed: $throwable")
        throwable.printStackTrace()
        promise.reject("UMENG_INIT_FAILED", throwable)
      }
    }
  }

  @ReactMethod
  fun onPageStart(pageName: String) {
    Log.d(TAG, "→ page start \"$pageName\" (js)")
    if (pageName.isEmpty()) return
    runOnMain {
      try {
        val previousPageName = currentPageName
        // Switching to a new name ends the previous page first. Repeating the same name skips the
        // end, and the start then does nothing because a page is already open.
        if (pageStartedInSdk && !previousPageName.isNullOrEmpty() && previousPageName != pageName) {
          endCurrentPageInSdk("switchPage")
        }
        currentPageName = pageName
        startCurrentPageInSdk("jsStart")
      } catch (throwable: Throwable) {
        Log.e(TAG, "✕ onPageStart failed: $throwable")
        throwable.printStackTrace()
      }
    }
  }

  @ReactMethod
  fun onPageEnd(pageName: String) {
    Log.d(TAG, "→ page end \"$pageName\" (js)")
    if (pageName.isEmpty()) return
    runOnMain {
      try {
        // An end for a page other than the current one is ignored, so an out-of-order end cannot
        // close a newer page; currentPageName is kept after ending.
        if (currentPageName == pageName) {
          endCurrentPageInSdk("jsEnd")
        }
      } catch (throwable: Throwable) {
        Log.e(TAG, "✕ onPageEnd failed: $throwable")
        throwable.printStackTrace()
      }
    }
  }

  @ReactMethod
  fun onEvent(eventId: String, params: ReadableMap?) {
    // Params are converted and logged before the init check, even when the event is then skipped.
    val props = toStringObjectMap(params)
    Log.d(TAG, "→ event \"$eventId\" params=$props")
    try {
      if (!sdkInitialized) {
        Log.w(TAG, "✕ onEvent skipped: sdk not initialized")
        return
      }
      // Also taken when every param had an unsupported type and was dropped.
      if (props.isEmpty()) {
        MobclickAgent.onEvent(reactApplicationContext, eventId)
      } else {
        MobclickAgent.onEventObject(reactApplicationContext, eventId, props)
      }
    } catch (throwable: Throwable) {
      Log.e(TAG, "✕ onEvent failed: $throwable")
      throwable.printStackTrace()
    }
  }

  @ReactMethod
  fun onProfileSignIn(userId: String, provider: String?) {
    Log.d(TAG, "→ profileSignIn userId=${userId.take(8)}… provider=$provider")
    try {
      if (!sdkInitialized) return
      if (!provider.isNullOrEmpty()) {
        MobclickAgent.onProfileSignIn(provider, userId)
      } else {
        MobclickAgent.onProfileSignIn(userId)
      }
    } catch (throwable: Throwable) {
      Log.e(TAG, "✕ onProfileSignIn failed: $throwable")
      throwable.printStackTrace()
    }
  }

  @ReactMethod
  fun onProfileSignOff() {
    Log.d(TAG, "→ profileSignOff")
    try {
      if (!sdkInitialized) return
      MobclickAgent.onProfileSignOff()
    } catch (throwable: Throwable) {
      Log.e(TAG, "✕ onProfileSignOff failed: $throwable")
      throwable.printStackTrace()
    }
  }

  @ReactMethod
  fun setDebug(enable: Boolean) {
    Log.d(TAG, "→ setDebug enable=$enable")
    try {
      // Not gated by sdkInitialized; init later forces logging off, so a setDebug(true) made
      // before init is overridden.
      UMConfigure.setLogEnabled(enable)
    } catch (throwable: Throwable) {
      Log.e(TAG, "✕ setDebug failed: $throwable")
      throwable.printStackTrace()
    }
  }

  private fun toStringObjectMap(params: ReadableMap?): Map<String, Any> {
    if (params == null) return emptyMap()
    val map = HashMap<String, Any>()
    val iterator = params.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      // Only booleans, numbers (always as Double) and strings are kept; null, map and array values
      // are dropped silently.
      when (params.getType(key)) {
        ReadableType.Boolean -> map[key] = params.getBoolean(key)
        ReadableType.Number -> map[key] = params.getDouble(key)
        ReadableType.String -> map[key] = params.getString(key).orEmpty()
        else -> Unit
      }
    }
    return map
  }

  companion object {
    private const val TAG = "Umeng"
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Companion state, so it survives module re-creation and is visible to the static hooks;
     * pageStartedInSdk keeps start and end calls to the SDK strictly alternating.
     */
    @Volatile private var currentPageName: String? = null
    @Volatile private var pageStartedInSdk = false
    @Volatile private var sdkInitialized = false

    /**
     * Runs on the caller's thread without runOnMain. It ends the page but keeps currentPageName,
     * so onHostResume can restart the same page.
     */
    @JvmStatic
    fun onHostPause() {
      endCurrentPageInSdk("hostPause")
    }

    @JvmStatic
    fun onHostResume() {
      startCurrentPageInSdk("hostResume")
    }

    /**
     * Runs inline when already on the main looper, so calls stay in order; otherwise it posts to
     * the main handler.
     */
    private fun runOnMain(action: () -> Unit) {
      if (Looper.myLooper() == Looper.getMainLooper()) {
        action()
      } else {
        mainHandler.post(action)
      }
    }

    private fun endCurrentPageInSdk(reason: String) {
      val pageName = currentPageName
      // Nothing is sent before init, when no page is open, or when no page was ever named.
      if (!sdkInitialized || !pageStartedInSdk || pageName.isNullOrEmpty()) return
      try {
        Log.d(TAG, "→ page end \"$pageName\" ($reason)")
        MobclickAgent.onPageEnd(pageName)
        // The flag changes only after the SDK call returns, so a throwing call leaves the state
        // unchanged.
        pageStartedInSdk = false
      } catch (throwable: Throwable) {
        Log.e(TAG, "✕ onPageEnd failed ($reason): $throwable")
        throwable.printStackTrace()
      }
    }

    private fun startCurrentPageInSdk(reason: String) {
      val pageName = currentPageName
      if (!sdkInitialized || pageStartedInSdk || pageName.isNullOrEmpty()) return
      try {
        Log.d(TAG, "→ page start \"$pageName\" ($reason)")
        MobclickAgent.onPageStart(pageName)
        pageStartedInSdk = true
      } catch (throwable: Throwable) {
        Log.e(TAG, "✕ onPageStart failed ($reason): $throwable")
        throwable.printStackTrace()
      }
    }

    /**
     * Resumes the session only when the activity is a LifecycleOwner at least RESUMED; an activity
     * that is not a LifecycleOwner is treated as not resumed.
     */
    private fun resumeSessionIfActivityResumed(activity: Activity?) {
      if (activity == null) {
        Log.w(TAG, "✕ afterInit onResume skipped: currentActivity is null")
        return
      }

      val owner = activity as? LifecycleOwner
      if (owner != null && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        try {
          Log.d(TAG, "→ session onResume afterInit")
          MobclickAgent.onResume(activity)
        } catch (throwable: Throwable) {
          Log.e(TAG, "✕ afterInit onResume failed: $throwable")
          throwable.printStackTrace()
        }
        return
      }

      Log.d(TAG, "→ afterInit onResume skipped: activity not resumed")
    }
  }
}
