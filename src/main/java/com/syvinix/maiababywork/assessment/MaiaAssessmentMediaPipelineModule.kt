/*
 * Exposes the assessment media pipeline to JavaScript by passing each call, with the caller's
 * promise, to a shared AssessmentMediaPipelineCoordinator that settles that promise. Only prepare
 * does work here: it first turns the JavaScript argument into an AssessmentMediaPipelineConfig.
 * Events reach JavaScript under the EVENT_MEDIA name. When the module is invalidated, it disposes
 * the coordinator without a promise before base teardown.
 */
package com.syvinix.maiababywork.assessment

import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableType

class MaiaAssessmentMediaPipelineModule(
  reactContext: ReactApplicationContext,
  internal val coordinator: AssessmentMediaPipelineCoordinator
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return MODULE_NAME
  }

  @ReactMethod
  fun prepare(config: Dynamic, promise: Promise) {
    try {
      // A JavaScript string is read as an RTSP URL and an object as a config map. Numbers,
      // booleans, arrays and null reach the else branch, so prepare(42) rejects with
      // INVALID_CONFIG.
      val pipelineConfig =
        when (config.type) {
          ReadableType.String ->
            AssessmentMediaPipelineConfig.fromRtspUrl(
              requireNotNull(config.asString()) {
                "RTSP URL must not be null"
              }
            )
          ReadableType.Map ->
            AssessmentMediaPipelineConfig.fromReadableMap(
              requireNotNull(config.asMap()) { "config map must not be null" }
            )
          else -> throw IllegalStateException("prepare expects an RTSP URL or config map")
        }
      coordinator.prepare(pipelineConfig, promise)
    } catch (throwable: Throwable) {
      promise.reject(
        "INVALID_CONFIG",
        throwable.message ?: "invalid assessment media pipeline config",
        throwable
      )
    }
  }

  @ReactMethod
  fun startCapture(attemptToken: String, promise: Promise) {
    coordinator.startCapture(attemptToken, promise)
  }

  @ReactMethod
  fun stopCapture(attemptToken: String, promise: Promise) {
    coordinator.stopCapture(attemptToken, promise)
  }

  @ReactMethod
  fun ensureReady(promise: Promise) {
    coordinator.ensureReady(promise)
  }

  @ReactMethod
  fun dispose(promise: Promise) {
    coordinator.dispose(promise)
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // Required by React Native's built-in event emitter contract.
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Required by React Native's built-in event emitter contract.
  }

  override fun invalidate() {
    // No JavaScript caller is waiting during teardown, so null is passed in place of a promise,
    // and disposal runs before the base invalidate.
    coordinator.dispose(null)
    super.invalidate()
  }

  companion object {
    const val MODULE_NAME = "MaiaAssessmentMediaPipeline"
    /**
     * The package's emitter sends every coordinator event under this name, so JavaScript listeners
     * subscribe to this exact string.
     */
    const val EVENT_MEDIA = "MaiaAssessmentMediaPipelineEvent"
  }
}
