/*
 * Drives a live RTSP preview into a TextureView and, on request, a capture attempt that forwards
 * JPEG samples and PCM audio to the JavaScript side as base64 events. Public calls hop onto the
 * main looper, so shared state is changed only on the main thread. Two counters tag work: a
 * lifecycle generation for prepare and recovery, and a capture generation for each attempt, so
 * late callbacks from an old generation are dropped. The expected order is attach view, prepare,
 * then startCapture and stopCapture. If the stream fails during an active capture, it is
 * re-prepared every 500 ms, for up to eight seconds, before the capture is failed.
 */
package com.syvinix.maiababywork.assessment

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.view.TextureView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.syvinix.maiababywork.assessment.rtsp.AssessmentRtspSession
import java.util.concurrent.atomic.AtomicInteger

/**
 * Every result, frame and failure leaves through emitEvent as a map with type, attemptToken,
 * timestampMs, base64 and byteLength keys; failure maps also carry code and message.
 */
class AssessmentMediaPipelineCoordinator(
  context: Context,
  private val emitEvent: (WritableMap) -> Unit,
) {
  companion object {
    private const val TAG = "AssessmentMediaPipeline"
    private const val AUDIO_SOURCE_DEVICE_RTSP = "device_rtsp"
    /**
     * Limit on soft recovery during a capture: if the stream is not back within this time, the
     * attempt is failed and stopped.
     */
    private const val CAPTURE_RECOVERY_TIMEOUT_MS = 8_000L
  }

  /**
   * Callbacks from the sampler and RTSP session post back through this handler, so every state
   * check below runs on the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Bumped by prepare, recovery, ensureReady fallback, each reconnect retry and dispose; any
   * onReady or onFailed closure holding an older value returns early.
   */
  private val lifecycleGeneration = AtomicInteger(0)
  /**
   * Separate from the lifecycle counter, so re-preparing the stream mid-capture does not
   * invalidate the frames of the running attempt.
   */
  private val captureGenerationCounter = AtomicInteger(0)

  @Volatile private var textureView: TextureView? = null
  @Volatile private var previewSession: PreviewSession? = null
  @Volatile private var captureAttempt: CaptureAttempt? = null

  /** Promise of the latest prepare or recovery request, tied to its lifecycle generation. */
  private var pendingPrepare: PendingPrepare? = null

  /** While active, preview/RTSP failures may restart the long-lived stream inside one capture. */
  @Volatile private var captureTransportRecovering: Boolean = false
  /**
   * Pending Runnables on mainHandler, kept so clearCaptureTransportRecovery can remove them before
   * they fire.
   */
  private var captureRecoveryRetry: Runnable? = null
  private var captureRecoveryTimeout: Runnable? = null

  /**
   * Frames are tagged with the generation given at start, and emitFrame drops them unless that
   * generation is the live, active attempt.
   */
  private val jpegSampler = AssessmentJpegSampler(
    mainHandler = mainHandler,
    onFrame = { generation, bytes -> emitFrame("image", generation, bytes) },
    onFailure = ::handleJpegSamplerFailure,
  )

  /**
   * Audio gaps are only logged, while hard failures go to handleRtspFailure, which picks between
   * soft recovery, failing the capture, or a preview failure event.
   */
  private val rtspSession = AssessmentRtspSession(
    context = context,
    onPcmFrame = { generation, bytes -> emitFrame("audio", generation, bytes) },
    onAudioInterrupted = { _, code, message ->
      Log.w(TAG, "soft audio gap during capture code=$code $message")
    },
    onFailure = ::handleRtspFailure,
  )

  /**
   * Runs inline when already on the main thread, so the view is bound before the caller continues.
   */
  fun attachTextureView(view: TextureView) {
    runOnMain {
      textureView = view
      rtspSession.bindTextureView(view)
    }
  }

  fun detachTextureView(view: TextureView) {
    runOnMain {
      // Ignores a detach for a view that was already replaced, so unmounting an old view does not
      // unbind the newer one.
      if (textureView !== view) return@runOnMain
      textureView = null
      rtspSession.bindTextureView(null)
    }
  }

  /**
   * The whole sequence is posted, so concurrent prepares run one after another in call order, and
   * the last one wins its generation.
   */
  internal fun prepare(config: AssessmentMediaPipelineConfig, promise: Promise) {
    mainHandler.post {
      val generation = lifecycleGeneration.incrementAndGet()
      replacePendingPrepare(generation, promise)
      // Marking the old preview PREPARING makes startCapture reject with PIPELINE_NOT_READY until
      // the new stream reports ready.
      previewSession?.state = PreviewState.PREPARING

      stopCurrentAttempt {
        // The stop callback can run later if the attempt was already stopping; by then a newer
        // prepare or dispose may own the pipeline.
        if (lifecycleGeneration.get() != generation) return@stopCurrentAttempt
        beginPreview(generation, config)
      }
    }
  }

  fun startCapture(attemptToken: String, promise: Promise) {
    mainHandler.post {
      startCaptureOnMain(attemptToken, promise)
    }
  }

  fun stopCapture(attemptToken: String, promise: Promise) {
    mainHandler.post {
      val current = captureAttempt
      // A stale or unknown token still resolves, so a stop is idempotent for the caller.
      if (current == null || current.token != attemptToken) {
        promise.resolve(null)
        return@post
      }

      stopAttempt(current) {
        promise.resolve(null)
      }
    }
  }

  fun ensureReady(promise: Promise) {
    mainHandler.post {
      val preview = previewSession
      val view = textureView
      if (preview == null || view == null) {
        promise.reject("PIPELINE_NOT_READY", "prepare must complete before ensureReady")
        return@post
      }
      if (captureAttempt != null) {
        promise.reject("CAPTURE_ALREADY_ACTIVE", "capture must stop before ensureReady")
        return@post
      }

      // A ready state alone is not trusted: the session is asked for a fresh frame first, and only
      // that confirms the stream is alive.
      if (preview.state == PreviewState.READY && rtspSession.isReady()) {
        rtspSession.awaitFreshReady { fresh ->
          mainHandler.post {
            // A prepare, recovery or capture that began while the freshness check ran stays in
            // charge, and this call is told so; otherwise a stale frame falls back to full recovery.
            val sameSession = previewSession?.generation == preview.generation
            if (fresh && sameSession && rtspSession.isReady()) {
              promise.resolve(readyResult())
            } else if (captureAttempt != null) {
              promise.reject("CAPTURE_ALREADY_ACTIVE", "capture must stop before ensureReady")
            } else if (lifecycleGeneration.get() != preview.generation) {
              promise.reject("PREPARE_REPLACED", "A newer prepare replaced this request")
            } else {
              recoverPreview(preview.config, promise)
            }
          }
        }
        return@post
      }

      // When not ready, recovery re-prepares the stream with the config from the last successful
      // prepare, under a new generation.
      recoverPreview(preview.config, promise)
    }
  }

  fun dispose(promise: Promise?) {
    mainHandler.post {
      // Bumping first makes every in-flight prepare or reconnect callback fail its generation
      // check.
      lifecycleGeneration.incrementAndGet()
      clearCaptureTransportRecovery()
      rejectPendingPrepare("DISPOSED", "Pipeline disposed")
      previewSession = null
      // RTSP and sampler resources are released only after the active attempt has stopped, so stop
      // calls never reach a released session.
      stopCurrentAttempt {
        rtspSession.release()
        jpegSampler.dispose()
        promise?.resolve(null)
      }
    }
  }

  /**
   * Shared by prepare and recoverPreview; the caller must already have bumped the generation and
   * stored the pending promise under it.
   */
  private fun beginPreview(generation: Int, config: AssessmentMediaPipelineConfig) {
    val view = textureView
    if (view == null) {
      previewSession = null
      rejectPrepare(generation, "VIEW_UNAVAILABLE", "MaiaAssessmentMediaPipelineView must be mounted before prepare")
      return
    }

    previewSession = PreviewSession(
      generation = generation,
      config = config,
      state = PreviewState.PREPARING,
    )

    rtspSession.prepare(
      newGeneration = generation,
      rtspUrl = config.rtspUrl,
      view = view,
      onReady = {
        mainHandler.post {
          val preview = previewSession
          // Three checks are needed: a newer prepare, a dispose that cleared the preview, or a
          // replacement preview each mean this ready signal belongs to nobody.
          if (lifecycleGeneration.get() != generation || preview == null || preview.generation != generation) {
            return@post
          }
          preview.state = PreviewState.READY
          resolvePrepare(generation, readyResult())
        }
      },
      onFailed = { code, message ->
        mainHandler.post {
          if (lifecycleGeneration.get() != generation) return@post
          // Preview failures carry an empty token and zero timestamp, because no capture attempt
          // owns them.
          previewSession?.takeIf { it.generation == generation }?.state = PreviewState.PREPARING
          rejectPrepare(generation, code, message)
          emitFailure(
            attemptToken = "",
            timestampMs = 0,
            code = code,
            message = message,
          )
        }
      },
    )
  }

  private fun recoverPreview(config: AssessmentMediaPipelineConfig, promise: Promise) {
    val generation = lifecycleGeneration.incrementAndGet()
    replacePendingPrepare(generation, promise)
    beginPreview(generation, config)
  }

  /**
   * Runs only on the main thread and may call itself again from a stop callback when a previous
   * attempt is still stopping.
   */
  private fun startCaptureOnMain(attemptToken: String, promise: Promise) {
    if (attemptToken.isBlank()) {
      promise.reject("INVALID_ATTEMPT_TOKEN", "attemptToken must not be blank")
      return
    }

    // Duplicate starts with the same token are joined rather than rejected: if the attempt is
    // active they resolve now, if it is starting their promise is queued.
    captureAttempt?.let { existing ->
      if (existing.state == CaptureState.STOPPING) {
        existing.stopCallbacks.add { startCaptureOnMain(attemptToken, promise) }
        return
      }
      if (existing.token == attemptToken && existing.state == CaptureState.ACTIVE) {
        promise.resolve(null)
        return
      }
      if (existing.token == attemptToken) {
        existing.startPromises.add(promise)
        return
      }
      promise.reject("CAPTURE_ALREADY_ACTIVE", "another capture attempt is active")
      return
    }

    val preview = previewSession
    val view = textureView
    // Both the tracked state and the session's own readiness must agree, because a failure marks
    // the preview PREPARING before any prepare finishes.
    if (preview == null || preview.state != PreviewState.READY || !rtspSession.isReady()) {
      promise.reject("PIPELINE_NOT_READY", "prepare must complete before startCapture")
      return
    }
    if (view == null || !view.isAvailable) {
      promise.reject("VIEW_UNAVAILABLE", "video texture is unavailable")
      return
    }

    val attempt = CaptureAttempt(
      generation = captureGenerationCounter.incrementAndGet(),
      token = attemptToken,
      config = preview.config,
      textureView = view,
      startPromises = mutableListOf(promise),
    )
    // Set before audio starts, so frames that arrive during startup find the attempt, but
    // emitFrame still drops them until the state is ACTIVE.
    captureAttempt = attempt

    val audioStarted = rtspSession.startCapture(attempt.generation)
    if (!audioStarted) {
      captureAttempt = null
      promise.reject("DEVICE_RTSP_AUDIO_START_FAILED", "PT8 stream is not healthy")
      return
    }

    // The state becomes ACTIVE only after the sampler has started, and epochMs is reset there, so
    // timestamps count from the moment both streams run.
    try {
      jpegSampler.start(attempt.generation, attempt.textureView, attempt.config)
      attempt.state = CaptureState.ACTIVE
      attempt.epochMs = SystemClock.elapsedRealtime()
      attempt.startPromises.toList().forEach { it.resolve(null) }
      attempt.startPromises.clear()
    } catch (error: Throwable) {
      rejectStartPromises(
        attempt = attempt,
        code = "IMAGE_CAPTURE_START_FAILED",
        message = error.message ?: "failed to start image capture",
        error = error,
      )
      failCapture(
        generation = attempt.generation,
        code = "IMAGE_CAPTURE_START_FAILED",
        message = error.message ?: "failed to start image capture",
      )
    }
  }

  /**
   * Runs onStopped synchronously when there is no attempt; otherwise the callback waits for
   * stopAttempt.
   */
  private fun stopCurrentAttempt(onStopped: () -> Unit) {
    val attempt = captureAttempt
    if (attempt == null) {
      onStopped()
      return
    }
    stopAttempt(attempt, onStopped)
  }

  private fun stopAttempt(attempt: CaptureAttempt, onStopped: () -> Unit) {
    // A stale attempt reference counts as already stopped, so callers always get their callback.
    if (captureAttempt !== attempt) {
      onStopped()
      return
    }

    clearCaptureTransportRecovery()
    attempt.stopCallbacks.add(onStopped)
    // Stop calls made while stopping only queue their callback; the first call flushes the queue
    // below.
    if (attempt.state == CaptureState.STOPPING) return

    attempt.state = CaptureState.STOPPING
    rejectStartPromises(
      attempt = attempt,
      code = "CAPTURE_STOPPED",
      message = "capture stopped before startup completed",
      error = null,
    )

    // Both producers are told the attempt's generation, so frames already queued for it are
    // dropped once captureAttempt is cleared.
    rtspSession.stopCapture(attempt.generation)
    jpegSampler.stop(attempt.generation)

    captureAttempt = null
    // The list is copied before clearing, so a callback that starts a new capture does not change
    // the list being iterated.
    val callbacks = attempt.stopCallbacks.toList()
    attempt.stopCallbacks.clear()
    callbacks.forEach { it() }
  }

  /**
   * Example: if attempt 3 is active and generation 3 fails, soft recovery starts; if attempt 3 is
   * still starting, it is failed; with no matching attempt, the failure is treated as a preview
   * failure.
   */
  private fun handleRtspFailure(generation: Int, code: String, message: String) {
    mainHandler.post {
      val attempt = captureAttempt
      if (attempt != null && attempt.state == CaptureState.ACTIVE &&
        (attempt.generation == generation || captureTransportRecovering)
      ) {
        beginSoftCaptureTransportRecovery(attempt, code, message)
        return@post
      }
      if (attempt != null && attempt.generation == generation) {
        failCapture(generation = generation, code = code, message = message)
        return@post
      }

      // Marking the preview PREPARING blocks startCapture until ensureReady or prepare rebuilds
      // the stream.
      previewSession?.state = PreviewState.PREPARING
      if (captureTransportRecovering) {
        Log.w(TAG, "ignore preview failure during soft capture recovery code=$code $message")
        return@post
      }
      emitFailure(
        attemptToken = "",
        timestampMs = 0,
        code = code,
        message = message,
      )
    }
  }

  private fun beginSoftCaptureTransportRecovery(
    attempt: CaptureAttempt,
    code: String,
    message: String,
  ) {
    Log.w(TAG, "soft capture transport recovery code=$code $message")
    // The timeout is armed only on the first failure, so repeated failures during one recovery
    // keep the original eight second limit.
    if (!captureTransportRecovering) {
      captureTransportRecovering = true
      captureRecoveryTimeout?.let { mainHandler.removeCallbacks(it) }
      val timeout = Runnable {
        if (!captureTransportRecovering) return@Runnable
        finishSoftCaptureRecoveryAsFatal(
          attempt.generation,
          "DEVICE_RTSP_RECOVERY_TIMEOUT",
          "RTSP transport recovery timed out during capture",
        )
      }
      captureRecoveryTimeout = timeout
      mainHandler.postDelayed(timeout, CAPTURE_RECOVERY_TIMEOUT_MS)
    }
    scheduleCaptureTransportReconnect(attempt)
  }

  /**
   * Each call replaces any pending retry, so at most one reconnect is queued at a time.
   */
  private fun scheduleCaptureTransportReconnect(attempt: CaptureAttempt) {
    captureRecoveryRetry?.let { mainHandler.removeCallbacks(it) }
    val retry = Runnable {
      if (!captureTransportRecovering) return@Runnable
      if (captureAttempt !== attempt || attempt.state != CaptureState.ACTIVE) return@Runnable

      // Falls back to the view captured at start if the current one was detached; an unavailable
      // view waits another 500 ms.
      val view = textureView ?: attempt.textureView
      if (!view.isAvailable) {
        Log.w(TAG, "capture transport recover waiting for texture view")
        scheduleCaptureTransportReconnect(attempt)
        return@Runnable
      }

      // A new lifecycle generation makes earlier prepare callbacks ignore their results; the
      // capture generation stays the same, so the attempt keeps its token and timestamps.
      val generation = lifecycleGeneration.incrementAndGet()
      previewSession = PreviewSession(
        generation = generation,
        config = attempt.config,
        state = PreviewState.PREPARING,
      )

      rtspSession.prepare(
        newGeneration = generation,
        rtspUrl = attempt.config.rtspUrl,
        view = view,
        onReady = {
          mainHandler.post {
            if (!captureTransportRecovering || captureAttempt !== attempt ||
              attempt.state != CaptureState.ACTIVE
            ) {
              return@post
            }
            // Audio capture is restarted on the new stream under the unchanged attempt generation;
            // success clears the timeout and marks the rebuilt preview READY.
            if (rtspSession.startCapture(attempt.generation)) {
              clearCaptureTransportRecovery()
              previewSession?.takeIf { it.generation == generation }?.state = PreviewState.READY
              Log.i(TAG, "capture transport recovered generation=${attempt.generation}")
            } else {
              Log.w(TAG, "capture transport ready but startCapture failed; retry")
              scheduleCaptureTransportReconnect(attempt)
            }
          }
        },
        onFailed = { code, message ->
          mainHandler.post {
            if (!captureTransportRecovering || captureAttempt !== attempt) return@post
            Log.w(TAG, "capture transport recover prepare failed code=$code $message; retry")
            scheduleCaptureTransportReconnect(attempt)
          }
        },
      )
    }
    captureRecoveryRetry = retry
    mainHandler.postDelayed(retry, 500L)
  }

  /**
   * Clears recovery before failCapture, because failCapture would otherwise be ignored by nothing
   * and still leave the retry timer running.
   */
  private fun finishSoftCaptureRecoveryAsFatal(
    generation: Int,
    code: String,
    message: String,
  ) {
    clearCaptureTransportRecovery()
    Log.e(TAG, "soft capture recovery failed code=$code $message")
    failCapture(generation = generation, code = code, message = message)
  }

  /**
   * Idempotent; safe to call with no recovery in progress, since null Runnables are skipped.
   */
  private fun clearCaptureTransportRecovery() {
    captureTransportRecovering = false
    captureRecoveryTimeout?.let { mainHandler.removeCallbacks(it) }
    captureRecoveryTimeout = null
    captureRecoveryRetry?.let { mainHandler.removeCallbacks(it) }
    captureRecoveryRetry = null
  }

  /**
   * Image failures are reported to JavaScript but do not stop the attempt; failures during
   * transport recovery are dropped as expected side effects.
   */
  private fun handleJpegSamplerFailure(generation: Int, code: String, message: String) {
    mainHandler.post {
      if (captureTransportRecovering) {
        Log.w(TAG, "ignore jpeg failure during soft capture recovery code=$code $message")
        return@post
      }
      val attempt = captureAttempt ?: return@post
      if (attempt.generation != generation) return@post
      if (attempt.state != CaptureState.ACTIVE) return@post
      emitFailure(
        attemptToken = attempt.token,
        timestampMs = nextTimestamp(attempt),
        code = code,
        message = message,
      )
    }
  }

  /**
   * Posted again so it also works when called from the startup catch block; the attempt's
   * generation and STOPPING checks make repeated failures emit at most one event per attempt.
   */
  private fun failCapture(generation: Int, code: String, message: String) {
    mainHandler.post {
      val attempt = captureAttempt ?: return@post
      if (attempt.generation != generation) return@post
      if (attempt.state == CaptureState.STOPPING) return@post
      clearCaptureTransportRecovery()

      emitFailure(
        attemptToken = attempt.token,
        timestampMs = nextTimestamp(attempt),
        code = code,
        message = message,
      )
      stopAttempt(attempt) {}
    }
  }

  /**
   * Only frames of the current active attempt are sent, each with a timestamp relative to its
   * start.
   */
  private fun emitFrame(type: String, generation: Int, bytes: ByteArray) {
    mainHandler.post {
      val attempt = captureAttempt ?: return@post
      if (attempt.generation != generation) return@post
      if (attempt.state != CaptureState.ACTIVE) return@post
      emitEvent(
        Arguments.createMap().also { event ->
          event.putString("type", type)
          event.putString("attemptToken", attempt.token)
          event.putDouble("timestampMs", nextTimestamp(attempt).toDouble())
          // NO_WRAP yields one line of base64 with no newline breaks.
          event.putString("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
          event.putInt("byteLength", bytes.size)
        },
      )
    }
  }

  /**
   * Example: the first event of an attempt always gets 0; if epochMs is 10,000 and a later frame
   * comes at 10,250, it gets 250. Negative gaps are clamped to 0.
   */
  private fun nextTimestamp(attempt: CaptureAttempt): Long =
    if (!attempt.emittedFirstTimestamp) {
      attempt.emittedFirstTimestamp = true
      0L
    } else {
      (SystemClock.elapsedRealtime() - attempt.epochMs).coerceAtLeast(0L)
    }

  /**
   * Keeps the same keys as a frame event, with empty base64 and zero length, so the receiver
   * parses one shape.
   */
  private fun emitFailure(
    attemptToken: String,
    timestampMs: Long,
    code: String,
    message: String,
  ) {
    emitEvent(
      Arguments.createMap().also { event ->
        event.putString("type", "failure")
        event.putString("attemptToken", attemptToken)
        event.putDouble("timestampMs", timestampMs.toDouble())
        event.putString("base64", "")
        event.putInt("byteLength", 0)
        event.putString("code", code)
        event.putString("message", message)
      },
    )
  }

  /**
   * Fixed result shared by prepare and ensureReady; audio always comes from the device RTSP
   * stream.
   */
  private fun readyResult(): WritableMap =
    Arguments.createMap().also { result ->
      result.putBoolean("videoReady", true)
      result.putString("audioSource", AUDIO_SOURCE_DEVICE_RTSP)
    }

  /**
   * The list is copied first, so a rejection that queues another promise does not disturb the
   * loop.
   */
  private fun rejectStartPromises(
    attempt: CaptureAttempt,
    code: String,
    message: String,
    error: Throwable?,
  ) {
    attempt.startPromises.toList().forEach { promise ->
      if (error == null) {
        promise.reject(code, message)
      } else {
        promise.reject(code, message, error)
      }
    }
    attempt.startPromises.clear()
  }

  /**
   * Only one prepare promise is held: any earlier caller is rejected with PREPARE_REPLACED before
   * the new one is stored.
   */
  private fun replacePendingPrepare(generation: Int, promise: Promise) {
    rejectPendingPrepare("PREPARE_REPLACED", "A newer prepare replaced this request")
    pendingPrepare = PendingPrepare(generation = generation, promise = promise)
  }

  private fun resolvePrepare(generation: Int, result: WritableMap) {
    val pending = pendingPrepare ?: return
    if (pending.generation != generation) return
    pendingPrepare = null
    pending.promise.resolve(result)
  }

  /**
   * Ignores outcomes from a generation other than the pending one, so an old stream's result never
   * settles a newer caller.
   */
  private fun rejectPrepare(generation: Int, code: String, message: String) {
    val pending = pendingPrepare ?: return
    if (pending.generation != generation) return
    pendingPrepare = null
    pending.promise.reject(code, message)
  }

  /**
   * Unlike rejectPrepare, this ignores the generation; used when any waiting caller must be
   * settled.
   */
  private fun rejectPendingPrepare(code: String, message: String) {
    val pending = pendingPrepare ?: return
    pendingPrepare = null
    pending.promise.reject(code, message)
  }

  /**
   * Used only by view binding, which should take effect at once when called on the main thread.
   */
  private fun runOnMain(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      action()
    } else {
      mainHandler.post(action)
    }
  }

  private enum class PreviewState { PREPARING, READY }

  /**
   * STARTING lasts only inside startCaptureOnMain; STOPPING marks an attempt whose stop has begun.
   */
  private enum class CaptureState { STARTING, ACTIVE, STOPPING }

  private data class PendingPrepare(val generation: Int, val promise: Promise)

  private data class PreviewSession(
    val generation: Int,
    val config: AssessmentMediaPipelineConfig,
    var state: PreviewState,
  )

  /**
   * epochMs defaults to construction time and is reset on activation; emittedFirstTimestamp forces
   * the first event to 0.
   */
  private data class CaptureAttempt(
    val generation: Int,
    val token: String,
    val config: AssessmentMediaPipelineConfig,
    val textureView: TextureView,
    val startPromises: MutableList<Promise>,
    val stopCallbacks: MutableList<() -> Unit> = mutableListOf(),
    var state: CaptureState = CaptureState.STARTING,
    var epochMs: Long = SystemClock.elapsedRealtime(),
    var emittedFirstTimestamp: Boolean = false,
  )
}
