/*
 * React Native native module that gives JavaScript system-setting checks, shortcuts to settings
 * screens, screen-orientation locks and an orientation workflow for the signature screen. Every
 * call that touches signature state is posted to a main-looper Handler. Those fields are therefore
 * read and written on one thread, in posting order, alongside the view callbacks.
 * transitionSignatureOrientation starts a SignatureOrientationTransition, which changes the
 * requested orientation and the system bars, then watches pre-draw and layout callbacks until the
 * window stays in the target shape; its promise settles at most once. A token flow (prepare, wait,
 * finish) lets JavaScript wait for the contract signature screen to reach an orientation without
 * changing it. invalidate cancels both kinds of pending work and restores portrait if a landscape
 * session is still open.
 */
package com.syvinix.maiababywork.system

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID

/**
 * Holds at most one pending orientation transition and one screen observation at a time; starting
 * a new one cancels the old one, which rejects the old caller's promise.
 */
class MaiaSystemSettingsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "MaiaSystemSettings"
        /**
         * Applies only to SignatureOrientationTransition; ContractSignatureOrientationObservation
         * uses its own 7 s delay.
         */
        private const val SIGNATURE_ORIENTATION_TIMEOUT_MS = 10_000L
    }

    // confined to signatureHandler
    private var signatureActivity: WeakReference<Activity>? = null
    /**
     * Set when a landscape transition starts and cleared only when a portrait transition succeeds,
     * so invalidate knows whether the window may still be left in landscape.
     */
    private var signatureSessionActive = false
    /**
     * Null when no transition is running; the transition's onFinish callback clears it on success,
     * failure, timeout or cancellation.
     */
    private var signatureTransition: SignatureOrientationTransition? = null
    /**
     * Issued by prepareContractSignatureScreen; any wait or finish call carrying a different token
     * is treated as belonging to an older screen.
     */
    private var signatureScreenToken: String? = null
    private var signatureScreenObservation: ContractSignatureOrientationObservation? = null
    /**
     * Runs on the main thread, the same thread that delivers the pre-draw and layout callbacks, so
     * signature state never needs locking.
     */
    private val signatureHandler = Handler(Looper.getMainLooper())

    override fun getName(): String = "MaiaSystemSettings"

    /**
     * 检测当前应用是否运行在卓易通 (Zhuoyitong) 容器环境中。
     *
     * 依据 cgroup、ZYT ROM 构建特征与容器类是否存在进行判定；
     * 任何异常返回 false。
     */
    @ReactMethod
    fun isRunningInZhuoyitong(promise: Promise) {
        try {
            // Any exception thrown while checking, including one from the class lookup, lands in
            // the catch below.
            val detected = detectZhuoyitongEnvironment()
            if (detected) {
                Log.i(TAG, "detected Zhuoyitong / Android-compat container environment")
            }
            // Errors resolve false instead of rejecting, so JavaScript always receives a boolean.
            promise.resolve(detected)
        } catch (e: Exception) {
            Log.w(TAG, "isRunningInZhuoyitong failed; treat as non-Zhuoyitong", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun isGpsLocationEnabled(promise: Promise) {
        try {
            val locationManager = reactApplicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // From API 28, isLocationEnabled reports the device-wide location switch; on older
            // releases either the GPS or the network provider being on counts as enabled.
            val enabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationManager.isLocationEnabled
            } else {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }
            promise.resolve(enabled)
        } catch (e: Exception) {
            promise.reject("GPS_CHECK_FAILED", e.message, e)
        }
    }

    /**
     * Tries the requested settings screen first and, if starting it throws (for example, no
     * activity handles the action), falls back to the general settings screen. Returns true as
     * soon as one starts and false only when both fail.
     */
    private fun startSystemSettings(action: String): Boolean {
        val actionsToTry = listOf(action, Settings.ACTION_SETTINGS)
        for (target in actionsToTry) {
            try {
                // NEW_TASK is required because the activity is started from the application
                // context, not from an Activity.
                val intent = Intent(target).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                reactApplicationContext.startActivity(intent)
                return true
            } catch (_: Exception) {
                // Try next fallback.
            }
        }
        return false
    }

    @ReactMethod
    fun openLocationSourceSettings(promise: Promise) {
        // Resolves with the boolean from startSystemSettings and never rejects; the same holds for
        // the Bluetooth and Wi-Fi variants.
        promise.resolve(startSystemSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    @ReactMethod
    fun openBluetoothSettings(promise: Promise) {
        promise.resolve(startSystemSettings(Settings.ACTION_BLUETOOTH_SETTINGS))
    }

    @ReactMethod
    fun openWifiSettings(promise: Promise) {
        promise.resolve(startSystemSettings(Settings.ACTION_WIFI_SETTINGS))
    }

    @ReactMethod
    fun isBluetoothEnabled(promise: Promise) {
        try {
            // getDefaultAdapter returns null on devices without Bluetooth, which resolves false
            // rather than rejecting.
            val adapter = BluetoothAdapter.getDefaultAdapter()
            promise.resolve(adapter != null && adapter.isEnabled)
        } catch (e: Exception) {
            promise.reject("BLUETOOTH_CHECK_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun lockScreenToLandscape() {
        // With no current activity the call silently does nothing; there is no promise to report
        // it.
        val activity = reactApplicationContext.currentActivity ?: return
        // Window and orientation changes must run on the UI thread; unlike the signature calls,
        // this does not go through signatureHandler.
        activity.runOnUiThread {
            // Sensor landscape lets the device use either landscape direction.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            enterImmersiveFullscreen(activity)
        }
    }

    @ReactMethod
    fun lockScreenToPortrait() {
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            return
        }
        activity.runOnUiThread {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            exitImmersiveFullscreen(activity)
        }
    }

    @ReactMethod
    fun transitionSignatureOrientation(
        orientation: String,
        promise: Promise
    ) {
        // Validation runs inside the posted block too, so rejections keep their order relative to
        // earlier queued signature calls.
        signatureHandler.post {
            if (orientation != "landscape" && orientation != "portrait") {
                promise.reject("SIGNATURE_ORIENTATION_INVALID", "不支持的签名方向")
                return@post
            }

            val activity = reactApplicationContext.currentActivity
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                promise.reject("SIGNATURE_WINDOW_UNAVAILABLE", "当前签名窗口不可用，请返回后重试")
                return@post
            }

            // Cancel runs before the new transition is stored: the old one's onFinish sets
            // signatureTransition to null, so doing this after the assignment below would clear
            // the new transition. The cancelled caller's promise is rejected with
            // SIGNATURE_ORIENTATION_CANCELLED.
            signatureTransition?.cancel()

            val toLandscape = orientation == "landscape"
            // A portrait request does not clear the flag here; only a successful portrait
            // transition does, so a failed return to portrait still leaves invalidate responsible
            // for restoring it.
            if (toLandscape) {
                signatureSessionActive = true
            }
            // Held weakly so the module keeps no destroyed activity alive; invalidate reads it
            // later.
            signatureActivity = WeakReference(activity)

            // onFinish receives true only when inspectWindow resolves; failures, timeouts and
            // cancellations pass false.
            val transition = SignatureOrientationTransition(
                activity = activity,
                toLandscape = toLandscape,
                promise = promise,
                onFinish = { success ->
                    signatureTransition = null
                    if (success && !toLandscape) {
                        signatureSessionActive = false
                    }
                }
            )
            // Stored before start(): if start() fails synchronously, fail calls onFinish, which
            // then clears this same reference instead of leaving a dead transition stored.
            signatureTransition = transition
            transition.start()
        }
    }

    @ReactMethod
    fun prepareContractSignatureScreen(promise: Promise) {
        signatureHandler.post {
            // A pending wait from the previous screen is rejected with
            // SIGNATURE_ORIENTATION_CANCELLED; replacing the token then makes later calls that
            // carry the old token expire.
            signatureScreenObservation?.cancel()

            val token = UUID.randomUUID().toString()
            signatureScreenToken = token
            promise.resolve(token)
        }
    }

    @ReactMethod
    fun finishContractSignatureScreen(token: String, promise: Promise) {
        signatureHandler.post {
            // A stale token still resolves but changes nothing, so closing an older screen cannot
            // tear down the observation of a newer one.
            if (signatureScreenToken == token) {
                signatureScreenObservation?.cancel()
                signatureScreenToken = null
            }
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun waitForContractSignatureScreenOrientation(
        token: String,
        orientation: String,
        promise: Promise
    ) {
        signatureHandler.post {
            if (orientation != "landscape" && orientation != "portrait") {
                promise.reject("SIGNATURE_ORIENTATION_INVALID", "不支持的签名方向")
                return@post
            }

            // The token is checked before the activity, so an expired session is reported as
            // expired even when no window exists.
            if (signatureScreenToken != token) {
                promise.reject("SIGNATURE_SESSION_EXPIRED", "签名会话已失效，请返回合同重试")
                return@post
            }

            val activity = reactApplicationContext.currentActivity
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                promise.reject("SIGNATURE_WINDOW_UNAVAILABLE", "当前签名窗口不可用，请返回后重试")
                return@post
            }

            // cancel() here runs while the old observation is still the stored one, so its cleanUp
            // clears the field just before the new observation is assigned.
            signatureScreenObservation?.cancel()
            val observation = ContractSignatureOrientationObservation(
                activity = activity,
                token = token,
                expectLandscape = orientation == "landscape",
                promise = promise
            )
            signatureScreenObservation = observation
            observation.start()
        }
    }

    /**
     * 只读查询当前签名输入环境的真实呈现状态。
     */
    @ReactMethod
    fun getSignaturePresentationState(promise: Promise) {
        // Posted so the reported transitionPending value reflects all signature calls queued
        // before this one.
        signatureHandler.post {
            val activity = reactApplicationContext.currentActivity
            val decorView = activity?.window?.decorView
            val insets = if (decorView != null) {
                ViewCompat.getRootWindowInsets(decorView)
            } else {
                null
            }
            // A null result from readSignatureSystemBars is reported the same way as a missing
            // window.
            val observedBars = activity?.let { readSignatureSystemBars(it) }

            if (activity == null || decorView == null || observedBars == null) {
                promise.reject("SIGNATURE_WINDOW_UNAVAILABLE", "当前签名窗口不可用")
                return@post
            }

            // Sizes are returned in dp: a 2400 px wide decor view at density 3.0 reports width
            // 800.0.
            val density = activity.resources.displayMetrics.density
            val orientation = when (activity.resources.configuration.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> "landscape"
                Configuration.ORIENTATION_PORTRAIT -> "portrait"
                else -> "unknown"
            }
            val result = Arguments.createMap().apply {
                putString("orientation", orientation)
                putBoolean("statusBarHidden", observedBars.statusBarHidden)
                putBoolean("navigationBarHidden", observedBars.navigationBarHidden)
                putString("systemBarsSource", observedBars.source)
                putDouble("width", decorView.width / density.toDouble())
                putDouble("height", decorView.height / density.toDouble())
                putBoolean(
                    "transitionPending",
                    signatureTransition != null || signatureScreenObservation != null
                )
                putInt("sdkInt", Build.VERSION.SDK_INT)
                // Raw flags and SDK level are returned alongside the resolved bar state so
                // JavaScript can inspect the inputs the resolution was based on.
                putInt("systemUiVisibility", decorView.systemUiVisibility)
                putInt("windowSystemUiVisibility", decorView.windowSystemUiVisibility)
                putInt("windowFlags", activity.window.attributes.flags)
                // The inset keys are omitted entirely when the decor view has no root insets, for
                // example before it is attached.
                if (insets != null) {
                    putBoolean(
                        "insetsStatusBarVisible",
                        insets.isVisible(WindowInsetsCompat.Type.statusBars())
                    )
                    putBoolean(
                        "insetsNavigationBarVisible",
                        insets.isVisible(WindowInsetsCompat.Type.navigationBars())
                    )
                }
            }
            promise.resolve(result)
        }
    }

    override fun invalidate() {
        // The cleanup is posted, so it runs after any signature calls already queued;
        // super.invalidate() below runs immediately, before this block.
        signatureHandler.post {
            // Each cancel rejects the pending promise with SIGNATURE_ORIENTATION_CANCELLED.
            signatureScreenObservation?.cancel()
            signatureScreenToken = null
            signatureTransition?.cancel()
            signatureTransition = null
            // Portrait is restored only for an open landscape session whose activity still exists.
            if (signatureSessionActive) {
                val activity = signatureActivity?.get()
                if (activity != null && !activity.isDestroyed) {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    exitImmersiveFullscreen(activity)
                }
            }
            signatureSessionActive = false
            signatureActivity = null
        }
        super.invalidate()
    }

    /**
     * Collects the SDK level, legacy UI visibility bits, window flags and inset visibility, and
     * passes them to SignatureSystemBarsState.resolve; null root insets pass null visibility
     * values.
     */
    private fun readSignatureSystemBars(activity: Activity): SignatureSystemBarsState? {
        val decorView = activity.window.decorView
        val insets = ViewCompat.getRootWindowInsets(decorView)
        return SignatureSystemBarsState.resolve(
            sdkInt = Build.VERSION.SDK_INT,
            windowSystemUiVisibility = decorView.windowSystemUiVisibility,
            windowFlags = activity.window.attributes.flags,
            statusBarVisible = insets?.isVisible(WindowInsetsCompat.Type.statusBars()),
            navigationBarVisible = insets?.isVisible(WindowInsetsCompat.Type.navigationBars())
        )
    }

    /**
     * 沉浸式全屏：
     * - 使用 WindowInsetsControllerCompat 隐藏状态栏 + 底部导航条（或手势指示线），带滑动短暂临时显示
     * - LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES 让内容铺进刘海/圆角
     * - 主动请求重新分发 insets
     */
    private fun enterImmersiveFullscreen(activity: android.app.Activity) {
        // With no window attached there is nothing to change.
        val window = activity.window ?: return

        // Lets content draw behind the system bars instead of being inset by them.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Cutout modes exist only from API 28; the attributes object must be assigned back for the
        // change to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }

        window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        // A swipe shows the bars temporarily, and they hide again on their own instead of leaving
        // immersive mode.
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController.hide(WindowInsetsCompat.Type.systemBars())

        // Forces insets to be dispatched again so views pick up the hidden bars without waiting
        // for another change.
        ViewCompat.requestApplyInsets(window.decorView)
    }

    /**
     * Drives one orientation change: start() applies the change and arms the timeout, then every
     * pre-draw runs inspectWindow until the window is confirmed or a failure path runs. Each path
     * goes through cleanUp, so listeners and the timeout are removed exactly once.
     */
    private inner class SignatureOrientationTransition(
        private val activity: Activity,
        private val toLandscape: Boolean,
        private val promise: Promise,
        private val onFinish: (Boolean) -> Unit
    ) : ViewTreeObserver.OnPreDrawListener, View.OnLayoutChangeListener {
        private val decor = activity.window.decorView
        /**
         * Guards every exit, so the promise and onFinish fire at most once even if a frame, the
         * timeout and a cancel race.
         */
        private var finished = false
        /**
         * Landscape applies its immersive bars before rotating; portrait shows the bars only after
         * the portrait size has held for two frames, and this flag records which stage has been
         * reached.
         */
        private var appliedSystemBars = false
        /**
         * -1 means no stable sample yet; a ready window always has positive sizes, so -1 never
         * matches a real frame.
         */
        private var previousWidth = -1
        private var previousHeight = -1

        /**
         * Logs a snapshot of window, configuration and bar state before failing, so a stalled
         * transition can be diagnosed from the log.
         */
        private val timeout = Runnable {
            val insets = ViewCompat.getRootWindowInsets(decor)
            val observedBars = readSignatureSystemBars(activity)
            Log.w(
                TAG,
                "signature orientation timed out: target=${
                    if (toLandscape) "landscape" else "portrait"
                }, configuration=${
                    activity.resources.configuration.orientation
                }, decor=${decor.width}x${decor.height}, focus=${
                    activity.hasWindowFocus()
                }, laidOut=${ViewCompat.isLaidOut(decor)}, layoutRequested=${
                    decor.isLayoutRequested
                }, attached=${decor.isAttachedToWindow}, statusBarVisible=${
                    insets?.isVisible(WindowInsetsCompat.Type.statusBars())
                }, navigationBarVisible=${
                    insets?.isVisible(WindowInsetsCompat.Type.navigationBars())
                }, systemBars=$observedBars, sdk=${Build.VERSION.SDK_INT}, decorRequestedUi=${
                    decor.systemUiVisibility
                }, windowRequestedUi=${
                    decor.windowSystemUiVisibility
                }, windowFlags=${
                    activity.window.attributes.flags
                }"
            )
            fail("SIGNATURE_ORIENTATION_TIMEOUT", "签名方向切换未完成，请重试")
        }

        fun start() {
            // Listeners are registered before the window is changed, so the first frame after the
            // change is inspected.
            decor.viewTreeObserver.addOnPreDrawListener(this)
            decor.addOnLayoutChangeListener(this)
            signatureHandler.postDelayed(
                timeout,
                SIGNATURE_ORIENTATION_TIMEOUT_MS
            )

            try {
                // Both legacy fullscreen flags are cleared so they do not conflict with the bar
                // visibility set through the insets controller.
                val flagsToClear = WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                activity.window.clearFlags(flagsToClear)

                if (toLandscape) {
                    enterImmersiveFullscreen(activity)
                    appliedSystemBars = true
                }

                activity.requestedOrientation = if (toLandscape) {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                // Requests a layout and a frame so onPreDraw runs even if the app itself draws
                // nothing.
                decor.requestLayout()
                decor.postInvalidateOnAnimation()
            } catch (error: Exception) {
                // Any exception while applying the change rejects with
                // SIGNATURE_ORIENTATION_FAILED and keeps the cause.
                fail("SIGNATURE_ORIENTATION_FAILED", "签名方向切换失败，请重试", error)
            }
        }

        fun cancel() {
            fail("SIGNATURE_ORIENTATION_CANCELLED", "签名方向切换已取消")
        }

        /**
         * Returning true lets drawing proceed; scheduling another frame while unfinished keeps
         * inspection going on an otherwise idle screen.
         */
        override fun onPreDraw(): Boolean {
            inspectWindow()
            if (!finished) {
                decor.postInvalidateOnAnimation()
            }
            return true
        }

        override fun onLayoutChange(
            view: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // Any relayout discards the stability sample, so the size must be seen again on two
            // consecutive frames after the layout settles.
            previousWidth = -1
            previousHeight = -1
            decor.postInvalidateOnAnimation()
        }

        /**
         * Worked example for a portrait target with a 1080x2340 decor view: the first ready frame
         * records the size, the second frame with the same size shows the bars and resets the
         * sample, a later frame where the bars match records the size again, and the next
         * identical frame resolves. So portrait needs at least four qualifying frames, landscape
         * at least two.
         */
        private fun inspectWindow() {
            if (finished) return
            if (activity.isFinishing || activity.isDestroyed || !decor.isAttachedToWindow) {
                fail("SIGNATURE_WINDOW_UNAVAILABLE", "当前签名窗口不可用，请返回后重试")
                return
            }

            val expectedOrientation = if (toLandscape) {
                Configuration.ORIENTATION_LANDSCAPE
            } else {
                Configuration.ORIENTATION_PORTRAIT
            }
            val width = decor.width
            val height = decor.height
            // The aspect check is strict, so a square size is never ready for either orientation.
            val sizeReady = width > 0 && height > 0 &&
                if (toLandscape) width > height else height > width
            val orientationReady = activity.resources.configuration.orientation == expectedOrientation
            // Every condition is required: the configuration must agree, no layout may be pending,
            // and the window must hold focus; any miss restarts the stability sample.
            if (!orientationReady || !sizeReady || !ViewCompat.isLaidOut(decor) ||
                decor.isLayoutRequested || !activity.hasWindowFocus()
            ) {
                previousWidth = -1
                previousHeight = -1
                return
            }

            if (!appliedSystemBars) {
                if (previousWidth != width || previousHeight != height) {
                    previousWidth = width
                    previousHeight = height
                    return
                }
                exitImmersiveFullscreen(activity)
                appliedSystemBars = true
                previousWidth = -1
                previousHeight = -1
                return
            }

            val observedBars = readSignatureSystemBars(activity)
            // A null bar state yields null, which differs from true, so it counts as not matching.
            if (observedBars?.matches(toLandscape) != true) {
                previousWidth = -1
                previousHeight = -1
                return
            }
            if (previousWidth != width || previousHeight != height) {
                previousWidth = width
                previousHeight = height
                return
            }

            // cleanUp runs first so finished is set and listeners are gone before onFinish and the
            // promise callbacks run.
            cleanUp()
            onFinish(true)
            promise.resolve(null)
        }

        /**
         * Idempotent through finished; the optional error is passed to reject only when present.
         */
        private fun fail(code: String, message: String, error: Exception? = null) {
            if (finished) return
            cleanUp()
            onFinish(false)
            if (error == null) {
                promise.reject(code, message)
            } else {
                promise.reject(code, message, error)
            }
        }

        private fun cleanUp() {
            finished = true
            signatureHandler.removeCallbacks(timeout)
            // Removing a listener from a ViewTreeObserver that is no longer alive throws, so
            // removal is skipped once the observer has been replaced.
            if (decor.viewTreeObserver.isAlive) {
                decor.viewTreeObserver.removeOnPreDrawListener(this)
            }
            decor.removeOnLayoutChangeListener(this)
        }
    }

    /**
     * Only watches and never changes the orientation or bars; it resolves when the window reaches
     * the expected orientation and then reports identical geometry on two consecutive frames.
     */
    private inner class ContractSignatureOrientationObservation(
        private val activity: Activity,
        private val token: String,
        private val expectLandscape: Boolean,
        private val promise: Promise
    ) : ViewTreeObserver.OnPreDrawListener, View.OnLayoutChangeListener {
        private val decor = activity.window.decorView
        /**
         * May be null, in which case the size checks fall back to the decor view.
         */
        private val content = activity.findViewById<View>(android.R.id.content)
        private var finished = false
        /**
         * The geometry from the last ready frame, or null after any not-ready frame or layout
         * change.
         */
        private var previousGeometry: List<Int>? = null

        private val timeout = Runnable {
            fail("SIGNATURE_ORIENTATION_TIMEOUT", "签名方向切换未完成，请重试")
        }

        fun start() {
            decor.viewTreeObserver.addOnPreDrawListener(this)
            decor.addOnLayoutChangeListener(this)
            // The 7 s timeout rejects with SIGNATURE_ORIENTATION_TIMEOUT through the same
            // single-settle path as a cancel.
            signatureHandler.postDelayed(timeout, 7_000L)
            decor.postInvalidateOnAnimation()
        }

        fun cancel() {
            fail("SIGNATURE_ORIENTATION_CANCELLED", "签名方向观察已取消")
        }

        override fun onPreDraw(): Boolean {
            inspect()
            if (!finished) {
                decor.postInvalidateOnAnimation()
            }
            return true
        }

        override fun onLayoutChange(
            view: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            previousGeometry = null
            decor.postInvalidateOnAnimation()
        }

        private fun inspect() {
            if (finished) return
            // Once a newer prepare or finish has replaced the token, this observation cancels
            // itself on its next frame.
            if (signatureScreenToken != token) {
                cancel()
                return
            }
            if (activity.isFinishing || activity.isDestroyed || !decor.isAttachedToWindow) {
                fail("SIGNATURE_WINDOW_UNAVAILABLE", "当前签名窗口不可用，请返回后重试")
                return
            }

            val expectedOrientation = if (expectLandscape) {
                Configuration.ORIENTATION_LANDSCAPE
            } else {
                Configuration.ORIENTATION_PORTRAIT
            }
            val observedView = content ?: decor
            val width = observedView.width
            val height = observedView.height
            val sizeReady = width > 0 &&
                height > 0 &&
                if (expectLandscape) width > height else height > width
            // Without a display the rotation is recorded as -1, which still compares consistently
            // between frames.
            val display = decor.display
            // Combines decor size, observed view size, rotation and configuration orientation, so
            // a change in any of them between two frames restarts the wait.
            val geometry = listOf(
                decor.width,
                decor.height,
                width,
                height,
                display?.rotation ?: -1,
                activity.resources.configuration.orientation
            )
            // An animation that is null counts as ended, through the != false comparisons; a
            // running animation on either view blocks readiness.
            val ready = activity.resources.configuration.orientation == expectedOrientation &&
                sizeReady &&
                ViewCompat.isLaidOut(decor) &&
                ViewCompat.isLaidOut(observedView) &&
                !decor.isLayoutRequested &&
                !observedView.isLayoutRequested &&
                activity.hasWindowFocus() &&
                decor.animation?.hasEnded() != false &&
                observedView.animation?.hasEnded() != false

            if (!ready) {
                previousGeometry = null
                return
            }
            // Resolve only once the same geometry is seen on two consecutive frames.
            if (previousGeometry != geometry) {
                previousGeometry = geometry
                return
            }
            cleanUp()
            promise.resolve(null)
        }

        /**
         * Settles at most once; unlike the transition, there is no completion callback to notify.
         */
        private fun fail(code: String, message: String) {
            if (finished) return
            cleanUp()
            promise.reject(code, message)
        }

        private fun cleanUp() {
            finished = true
            signatureHandler.removeCallbacks(timeout)
            if (decor.viewTreeObserver.isAlive) {
                decor.viewTreeObserver.removeOnPreDrawListener(this)
            }
            decor.removeOnLayoutChangeListener(this)
            // Clears the field only if it still points to this observation, so an observation that
            // was replaced cannot wipe out its successor.
            if (signatureScreenObservation === this) {
                signatureScreenObservation = null
            }
        }
    }

    /**
     * Shows the bars again but keeps edge-to-edge drawing and transparent bars; the background
     * becomes white in place of the black set by enterImmersiveFullscreen.
     */
    private fun exitImmersiveFullscreen(activity: android.app.Activity) {
        val window = activity.window ?: return

        WindowCompat.setDecorFitsSystemWindows(window, false)

        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.show(WindowInsetsCompat.Type.systemBars())

        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        window.setBackgroundDrawable(ColorDrawable(Color.WHITE))

        ViewCompat.requestApplyInsets(window.decorView)
    }

    /**
     * 判定当前进程是否运行在卓易通容器环境中。
     *
     * 判定来源（按顺序短路返回 true）：
     * 1. /proc/self/cgroup 中出现 isulad / zhuoyi / com.huawei.zhuoyitong / /lxc/ 之一；
     * 2. Build.DISPLAY 包含 ZYT（忽略大小写）；
     * 3. 容器类 ContainerManager 可被加载。
     *
     * 全部检测均为只读系统查询，不修改任何数据。
     */
    private fun detectZhuoyitongEnvironment(): Boolean {
        // Checks run in order and stop at the first match: cgroup markers, then the build display
        // string, then the class lookup.
        if (cgroupLooksLikeZhuoyitong()) return true
        // Build.DISPLAY is guarded against null before the case-insensitive search.
        if ((Build.DISPLAY ?: "").contains("ZYT", ignoreCase = true)) return true

        return try {
            // Only the loadability of the class is tested; a ClassNotFoundException means not
            // detected, while any other exception reaches the catch in isRunningInZhuoyitong.
            Class.forName("com.zytcn.container.ContainerManager")
            true
        } catch (_: ClassNotFoundException) {
            false
        }
    }

    private fun cgroupLooksLikeZhuoyitong(): Boolean {
        return try {
            // The text is lowercased with Locale.ROOT so matching ignores case under every locale;
            // failing to read the file counts as not detected.
            val cgroup = File("/proc/self/cgroup").readText().lowercase(Locale.ROOT)
            cgroup.contains("isulad") ||
                cgroup.contains("zhuoyi") ||
                cgroup.contains("com.huawei.zhuoyitong") ||
                cgroup.contains("/lxc/")
        } catch (_: Exception) {
            false
        }
    }
}
