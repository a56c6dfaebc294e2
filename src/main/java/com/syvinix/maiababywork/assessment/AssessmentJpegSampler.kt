/*
 * Periodically grabs the current frame of a TextureView, JPEG-encodes it under a byte limit and
 * passes it to onFrame, tagged with a generation number. A single-thread scheduler ticks at the
 * configured interval and posts each capture to mainHandler. PixelCopy completes on a dedicated
 * HandlerThread, and compression runs on a separate single-thread encoder. activeGeneration (0
 * meaning idle) and captureInFlight are shared by these threads: each stage drops its work once
 * the generation no longer matches, and at most one capture runs at a time, with every exit path
 * clearing the flag. When a capture or encode fails, the last good JPEG of the generation is
 * re-sent instead, so only repeated failures with no such JPEG reach onFailure.
 */
package com.syvinix.maiababywork.assessment

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.view.PixelCopy
import android.view.Surface
import android.view.TextureView
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * onFrame and onFailure can be invoked on the mainHandler thread, the PixelCopy thread or the
 * encoder thread, depending on which path produces the result.
 */
internal class AssessmentJpegSampler(
    private val mainHandler: Handler,
    private val onFrame: (Int, ByteArray) -> Unit,
    private val onFailure: (Int, String, String) -> Unit,
) {
    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "AssessmentJpegSchedule")
    }
    private val encoder = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "AssessmentJpegEncode")
    }
    private val pixelCopyThread = HandlerThread("AssessmentPixelCopy").apply { start() }
    private val pixelCopyHandler = Handler(pixelCopyThread.looper)
    /**
     * Holds the generation that is currently capturing, or 0 when idle; start and stop move it
     * only by compare-and-set.
     */
    private val activeGeneration = AtomicInteger(0)
    /**
     * Set by the scheduler tick that claims a capture and cleared when that capture ends in a
     * frame, a fallback, a failure or a stale-generation drop; ticks that arrive meanwhile are
     * skipped, not queued.
     */
    private val captureInFlight = AtomicBoolean(false)
    private val consecutiveCaptureFailures = AtomicInteger(0)

    @Volatile
    private var scheduledCapture: ScheduledFuture<*>? = null

    @Volatile
    private var lastJpegBytes: ByteArray? = null

    fun start(generation: Int, textureView: TextureView, config: AssessmentMediaPipelineConfig) {
        // Succeeds only from idle, so a second start must wait for stop with the matching
        // generation.
        check(activeGeneration.compareAndSet(0, generation)) { "image capture is already active" }
        consecutiveCaptureFailures.set(0)
        lastJpegBytes = null

        // An initial delay of 0 takes the first capture immediately.
        scheduledCapture = scheduler.scheduleAtFixedRate({
            if (activeGeneration.get() != generation) return@scheduleAtFixedRate
            if (!captureInFlight.compareAndSet(false, true)) return@scheduleAtFixedRate

            // The scheduler thread only decides whether to capture; the TextureView is read on the
            // mainHandler thread.
            mainHandler.post {
                requestPixelCopy(generation, textureView, config)
            }
        }, 0L, config.imageIntervalMs, TimeUnit.MILLISECONDS)
    }

    fun stop(generation: Int) {
        // A mismatched generation leaves the active capture untouched. cancel(false) lets a
        // running tick finish, and the generation checks then discard its work.
        if (activeGeneration.compareAndSet(generation, 0)) {
            scheduledCapture?.cancel(false)
            scheduledCapture = null
            consecutiveCaptureFailures.set(0)
            lastJpegBytes = null
        }
    }

    /**
     * Unlike stop, resets whatever generation is active.
     */
    fun dispose() {
        activeGeneration.set(0)
        scheduledCapture?.cancel(false)
        scheduledCapture = null
        consecutiveCaptureFailures.set(0)
        lastJpegBytes = null
    }

    private fun requestPixelCopy(
        generation: Int,
        textureView: TextureView,
        config: AssessmentMediaPipelineConfig,
    ) {
        // The post can run after stop, so the generation is checked again here.
        if (activeGeneration.get() != generation) {
            captureInFlight.set(false)
            return
        }

        val surfaceTexture = textureView.surfaceTexture
        if (!textureView.isAvailable || textureView.width <= 0 || textureView.height <= 0 || surfaceTexture == null) {
            if (!emitLastJpegIfAvailable(generation)) {
                recordCaptureFailure(generation, "video texture is unavailable")
            }
            return
        }

        // The Surface must be released on every path; on the success path the PixelCopy callback
        // releases it.
        val surface = Surface(surfaceTexture)
        if (!surface.isValid) {
            surface.release()
            if (!emitLastJpegIfAvailable(generation)) {
                recordCaptureFailure(generation, "video surface is invalid")
            }
            return
        }

        // PixelCopy scales the frame to fit this bitmap size.
        val (width, height) = targetSize(textureView, config)
        val bitmap = try {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        } catch (exception: Throwable) {
            surface.release()
            if (!emitLastJpegIfAvailable(generation)) {
                recordCaptureFailure(generation, exception.message ?: "failed to allocate capture bitmap")
            }
            return
        }
        try {
            PixelCopy.request(
                surface,
                bitmap,
                { result ->
                    surface.release()
                    // Runs on pixelCopyThread. If stop happened during the copy, the bitmap is
                    // recycled and the result is discarded.
                    if (activeGeneration.get() != generation) {
                        bitmap.recycle()
                        captureInFlight.set(false)
                        return@request
                    }

                    if (result != PixelCopy.SUCCESS) {
                        bitmap.recycle()
                        if (!emitLastJpegIfAvailable(generation)) {
                            recordCaptureFailure(generation, "PixelCopy failed with result $result")
                        }
                        return@request
                    }

                    // From here the encoder owns the bitmap and recycles it when encoding
                    // finishes.
                    consecutiveCaptureFailures.set(0)
                    encoder.execute {
                        encodeAndEmit(
                            generation = generation,
                            original = bitmap,
                            maxBytes = config.imageMaxBytes,
                        )
                    }
                },
                pixelCopyHandler,
            )
        } catch (exception: Throwable) {
            // The request threw, so the callback will not run and cleanup happens here.
            surface.release()
            bitmap.recycle()
            if (!emitLastJpegIfAvailable(generation)) {
                recordCaptureFailure(generation, exception.message ?: "failed to request PixelCopy")
            }
        }
    }

    // Re-sends the most recent JPEG in place of a failed capture, if one exists for this generation.
    private fun emitLastJpegIfAvailable(generation: Int): Boolean {
        // Returning false without a cached frame leaves captureInFlight set; callers then call
        // recordCaptureFailure, which clears it.
        val lastJpeg = lastJpegBytes ?: return false
        if (activeGeneration.get() != generation) {
            captureInFlight.set(false)
            return false
        }

        consecutiveCaptureFailures.set(0)
        captureInFlight.set(false)
        onFrame(generation, lastJpeg)
        return true
    }

    private fun recordCaptureFailure(generation: Int, message: String) {
        captureInFlight.set(false)
        if (activeGeneration.get() != generation) return
        // Once this generation has produced a JPEG, this returns early, so capture errors reach
        // onFailure only before the first successful encode.
        if (emitLastJpegIfAvailable(generation)) return

        // With a limit of 3, the third failure in a row reports and resets the count, so sustained
        // failure reports on every third attempt.
        if (consecutiveCaptureFailures.incrementAndGet() >= MAX_CONSECUTIVE_CAPTURE_FAILURES) {
            consecutiveCaptureFailures.set(0)
            onFailure(generation, "JPEG_CAPTURE_FAILED", message)
        }
    }

    /**
     * The scale is capped at 1, so the image is never upscaled: a 1708x960 view with an 854x480
     * preference gives 0.5 and 854x480, while a 640x360 view stays 640x360.
     */
    private fun targetSize(textureView: TextureView, config: AssessmentMediaPipelineConfig): Pair<Int, Int> {
        val scale = minOf(
            1f,
            minOf(
                config.preferredWidth.toFloat() / textureView.width.toFloat(),
                config.preferredHeight.toFloat() / textureView.height.toFloat(),
            ),
        )
        // The floor of 1 stops a tiny view from producing a zero-sized bitmap, which createBitmap
        // rejects.
        return (textureView.width * scale).toInt().coerceAtLeast(1) to
            (textureView.height * scale).toInt().coerceAtLeast(1)
    }

    // Tries each quality in turn, then downscales and retries until the JPEG fits in maxBytes.
    private fun encodeAndEmit(generation: Int, original: Bitmap, maxBytes: Int) {
        var candidate = original
        try {
            while (true) {
                // Higher quality is tried first, at full size from 88 down to 20, before any
                // downscaling.
                for (quality in JPEG_QUALITIES) {
                    val output = ByteArrayOutputStream()
                    if (!candidate.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                        // The exception is caught below, which leads to a fallback or
                        // JPEG_ENCODE_FAILED.
                        error("JPEG encoder rejected bitmap")
                    }
                    val bytes = output.toByteArray()
                    if (bytes.size <= maxBytes) {
                        // If the generation is stale, the bytes are dropped but encoding still
                        // ends.
                        if (activeGeneration.get() == generation) {
                            lastJpegBytes = bytes
                            onFrame(generation, bytes)
                        }
                        return
                    }
                }

                // Starting at 854x480, the sizes go 640x360, 480x270, 360x202 and then 270x151,
                // whose 151 edge ends the search after its qualities are tried.
                if (minOf(candidate.width, candidate.height) <= MIN_IMAGE_EDGE) {
                    if (!emitLastJpegIfAvailable(generation)) {
                        fail(
                            generation,
                            "JPEG_SIZE_LIMIT_EXCEEDED",
                            "unable to compress image below $maxBytes bytes",
                        )
                    }
                    return
                }

                val next = Bitmap.createScaledBitmap(
                    candidate,
                    (candidate.width * SCALE_FACTOR).toInt().coerceAtLeast(1),
                    (candidate.height * SCALE_FACTOR).toInt().coerceAtLeast(1),
                    true,
                )
                // Intermediate bitmaps are recycled here; the original is recycled only in
                // finally.
                if (candidate !== original) {
                    candidate.recycle()
                }
                candidate = next
            }
        } catch (exception: Throwable) {
            if (!emitLastJpegIfAvailable(generation)) {
                fail(generation, "JPEG_ENCODE_FAILED", exception.message ?: "failed to encode JPEG")
            }
        } finally {
            candidate.recycle()
            if (candidate !== original && !original.isRecycled) {
                original.recycle()
            }
            // The flag is cleared last, after any onFrame or onFailure, so the next tick cannot
            // overlap this result.
            captureInFlight.set(false)
        }
    }

    /**
     * Encoder-side failures are dropped once the generation has changed.
     */
    private fun fail(generation: Int, code: String, message: String) {
        if (activeGeneration.get() == generation) {
            onFailure(generation, code, message)
        }
    }

    companion object {
        /**
         * Consecutive capture failures needed before onFailure is called.
         */
        private const val MAX_CONSECUTIVE_CAPTURE_FAILURES = 3
        private const val SCALE_FACTOR = 0.75f
        private const val MIN_IMAGE_EDGE = 160
        private val JPEG_QUALITIES = intArrayOf(88, 78, 68, 58, 48, 38, 28, 20)
    }
}
