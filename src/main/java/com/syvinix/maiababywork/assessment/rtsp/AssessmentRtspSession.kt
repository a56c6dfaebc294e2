/*
 * Runs one RTSP session in which a TCP transport delivers RTP packets, H.264 access units and PCM
 * blocks through the core callbacks, sends video to a decoder that renders into a TextureView, and
 * passes PCM to the caller only while a capture id is active. Every asynchronous path carries the
 * generation set by prepare, and release bumps that generation, so callbacks from an earlier
 * session are dropped. A prepare call ends once, either through onReady when readiness is met or
 * through onFailed on failure or timeout. A single lock guards all mutable state, and a single
 * scheduler thread runs the timeouts, the audio health checks and the transport releases that fail
 * starts.
 */
package com.syvinix.maiababywork.assessment.rtsp

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.view.TextureView
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal class AssessmentRtspSession(
    private val context: Context,
    private val onPcmFrame: (Int, ByteArray) -> Unit,
    private val onAudioInterrupted: (Int, String, String) -> Unit,
    private val onFailure: (Int, String, String) -> Unit,
) : AssessmentRtspCoreCallbacks {
    companion object {
        private const val TAG = "AssessmentRtsp"
        /**
         * Used both as the prepare deadline and as the wait limit in awaitFreshReady.
         */
        private const val PREPARE_TIMEOUT_MS = 15_000L
        /**
         * Sets both the first delay and the repeat period of checkAudioHealth.
         */
        private const val HEALTH_WINDOW_MS = 500L
        /**
         * Only this severity from onIssue fails the session; any other severity is only logged.
         */
        private const val ISSUE_SEVERITY_FATAL = 1
    }

    private val lock = Any()
    private val timers: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "AssessmentRtspHealth")
        }
    private val decoder = AssessmentH264Decoder(
        onFrameRendered = ::handleRenderedFrame,
        onFailure = ::handleDecoderFailure,
    )
    private val readiness = AssessmentRtspReadiness()
    private var generation = 0
    private var client: AssessmentRtspTcpClient? = null
    private var textureView: TextureView? = null
    private var playing = false
    /**
     * A value of 0 means no capture is running; startCapture stores the caller's id here.
     */
    private var captureGeneration = 0
    private var prepareReady: (() -> Unit)? = null
    private var prepareFailure: ((String, String) -> Unit)? = null
    private var prepareTimeout: ScheduledFuture<*>? = null
    private var healthCheck: ScheduledFuture<*>? = null
    private var freshFrameCallback: ((Boolean) -> Unit)? = null
    /**
     * Holds readiness.lastVideoAtMs from when the fresh-frame waiter registered; a rendered frame
     * counts only if its time is later.
     */
    private var freshFrameBaseline = 0L
    /**
     * Lets only one report out per gap; the next PCM block clears it.
     */
    private var audioInterruptionReported = false
    private var streamStats = StreamStats()

    fun bindTextureView(view: TextureView?) {
        val boundGeneration: Int
        synchronized(lock) {
            textureView = view
            boundGeneration = generation
        }
        // The decoder gets the view only once its surface is available, and gets null otherwise.
        decoder.bind(view?.takeIf(TextureView::isAvailable), boundGeneration)
    }

    fun prepare(
        newGeneration: Int,
        rtspUrl: String,
        view: TextureView,
        onReady: () -> Unit,
        onFailed: (String, String) -> Unit,
    ) {
        // Cancels the old timers and releases the old client before state is reset, so the
        // previous transport stops feeding this object.
        releaseTransport()
        synchronized(lock) {
            generation = newGeneration
            textureView = view
            playing = false
            readiness.reset()
            streamStats = StreamStats()
            audioInterruptionReported = false
            captureGeneration = 0
            prepareReady = onReady
            prepareFailure = onFailed
        }
        decoder.reset(newGeneration)
        decoder.bind(view.takeIf(TextureView::isAvailable), newGeneration)

        val transport = AssessmentRtspTcpClient(
            context = context,
            mediaCallbacks = this,
            onParameterSets = { sps, pps ->
                if (sps != null && pps != null) {
                    // Seeds the decoder only when both SPS and PPS are present.
                    decoder.seedParameterSets(sps, pps, newGeneration)
                }
            },
            onPlaying = {
                synchronized(lock) {
                    // A transport from an earlier prepare may still report playing, so the
                    // generation check discards it.
                    if (generation == newGeneration) {
                        playing = true
                        maybeCompletePrepareLocked()
                    }
                }
            },
            onFailure = { code, message -> fail(newGeneration, code, message) },
        )
        synchronized(lock) { client = transport }
        prepareTimeout = timers.schedule(
            {
                fail(
                    newGeneration,
                    "RTSP_PREPARE_TIMEOUT",
                    "video/PT8 readiness timed out: ${diagnostics(newGeneration)}",
                )
            },
            PREPARE_TIMEOUT_MS,
            TimeUnit.MILLISECONDS,
        )
        // Runs every 500 ms and stops only when releaseTransport or fail cancels it.
        healthCheck = timers.scheduleAtFixedRate(
            { checkAudioHealth(newGeneration) },
            HEALTH_WINDOW_MS,
            HEALTH_WINDOW_MS,
            TimeUnit.MILLISECONDS,
        )
        // Runs last, so callbacks and timers are in place before any media can arrive.
        transport.start(rtspUrl)
    }

    fun isReady(): Boolean = synchronized(lock) {
        readiness.isReady(playing, SystemClock.elapsedRealtime())
    }

    /**
     * Reports false at once if the session is not ready. Otherwise it waits for a frame rendered
     * later than the current one, reporting true, or for the timeout, reporting false. A new call
     * reports false to any earlier waiter.
     */
    fun awaitFreshReady(onResult: (Boolean) -> Unit) {
        synchronized(lock) {
            if (!isReady()) {
                onResult(false)
                return
            }
            freshFrameCallback?.invoke(false)
            freshFrameBaseline = readiness.lastVideoAtMs
            freshFrameCallback = onResult
            // If no fresher frame arrives within PREPARE_TIMEOUT_MS, this timer takes the pending
            // callback, if it is still this waiter's, and reports false.
            timers.schedule(
                {
                    val callback = synchronized(lock) {
                        // The identity check stops an older timer from cancelling a waiter that
                        // registered later.
                        freshFrameCallback?.takeIf { it === onResult }?.also { freshFrameCallback = null }
                    }
                    callback?.invoke(false)
                },
                PREPARE_TIMEOUT_MS,
                TimeUnit.MILLISECONDS,
            )
        }
    }

    fun startCapture(captureId: Int): Boolean = synchronized(lock) {
        // Allows one capture at a time, and only while ready.
        if (!isReady() || captureGeneration != 0) {
            false
        } else {
            captureGeneration = captureId
            true
        }
    }

    fun stopCapture(captureId: Int) {
        synchronized(lock) {
            // A stale id is ignored, so a late stop cannot end a newer capture.
            if (captureGeneration == captureId) {
                captureGeneration = 0
            }
        }
    }

    fun release() {
        synchronized(lock) {
            // Bumping the generation makes the pending onPlaying, fail, health-check and
            // prepare-timeout work from this session do nothing.
            generation += 1
            captureGeneration = 0
            prepareReady = null
            prepareFailure = null
            freshFrameCallback?.invoke(false)
            freshFrameCallback = null
        }
        releaseTransport()
        decoder.release()
    }

    private fun releaseTransport() {
        val transport = synchronized(lock) {
            prepareTimeout?.cancel(false)
            prepareTimeout = null
            healthCheck?.cancel(false)
            healthCheck = null
            // Hands back the old client while clearing the field, so release runs outside the
            // lock.
            client.also { client = null }
        }
        transport?.release()
    }

    override fun onRtpPacket(
        interleavedChannel: Int,
        payloadType: Int,
        sequence: Int,
        timestamp: Long,
        ssrc: Long,
        payloadSize: Int,
    ) {
        val firstPacket = synchronized(lock) {
            when (payloadType) {
                8 -> {
                    val wasFirst = streamStats.pt8Packets == 0L
                    streamStats.audioChannel = interleavedChannel
                    streamStats.pt8Packets += 1
                    streamStats.pt8PayloadMin = minOf(streamStats.pt8PayloadMin, payloadSize)
                    streamStats.pt8PayloadMax = maxOf(streamStats.pt8PayloadMax, payloadSize)
                    streamStats.lastPt8Timestamp?.let { last ->
                        val delta = (timestamp - last) and 0xFFFF_FFFFL
                        if (delta != streamStats.lastPt8PayloadSize.toLong()) {
                            // A mismatch is only counted for diagnostics; the packet is still
                            // accepted.
                            streamStats.pt8TimestampStepErrors += 1
                        }
                    }
                    streamStats.lastPt8Timestamp = timestamp
                    streamStats.lastPt8PayloadSize = payloadSize
                    wasFirst
                }
                96 -> {
                    val wasFirst = !streamStats.pt96Seen
                    streamStats.videoChannel = interleavedChannel
                    streamStats.pt96Seen = true
                    wasFirst
                }
                else -> false
            }
        }
        // Only the first PT 8 packet and the first PT 96 packet of a session are logged.
        if (firstPacket) {
            Log.i(
                TAG,
                "first RTP channel=$interleavedChannel PT=$payloadType seq=$sequence " +
                    "ts=$timestamp ssrc=$ssrc payload=$payloadSize",
            )
        }
    }

    override fun onH264AccessUnit(bytes: ByteArray, rtpTimestamp: Long) {
        val currentGeneration = synchronized(lock) {
            streamStats.h264AccessUnits += 1
            generation
        }
        decoder.queue(bytes, rtpTimestamp, currentGeneration)
    }

    override fun onPcmBlock(bytes: ByteArray, rtpTimestamp: Long) {
        val activeCapture = synchronized(lock) {
            streamStats.pcmBlocks += 1
            // Refreshes the audio time, clears the interruption flag so a later gap can be
            // reported again, and may complete a pending prepare.
            readiness.onAudioBlock(SystemClock.elapsedRealtime())
            audioInterruptionReported = false
            maybeCompletePrepareLocked()
            captureGeneration
        }
        // Blocks of any other size are counted but never forwarded.
        if (activeCapture != 0 && bytes.size == 1_280) {
            onPcmFrame(activeCapture, bytes)
        }
    }

    override fun onRtspResponse(response: RtspCoreResponse) = Unit

    override fun onIssue(
        code: Int,
        severity: Int,
        message: String,
        payloadType: Int,
        ssrc: Long,
        expected: Long,
        actual: Long,
    ) {
        // Packet context is added only when the core supplied an expected or actual value.
        val detail = if (expected != 0L || actual != 0L) {
            "$message (PT=$payloadType ssrc=$ssrc expected=$expected actual=$actual)"
        } else {
            message
        }
        synchronized(lock) {
            streamStats.issues += 1
            streamStats.lastIssue = "code=$code severity=$severity $detail"
        }
        if (severity == ISSUE_SEVERITY_FATAL) {
            // Uses the current generation, so a fatal issue always fails the live session.
            val currentGeneration = synchronized(lock) { generation }
            fail(
                currentGeneration,
                "DEVICE_RTSP_STREAM_FATAL",
                "core issue $code: $detail",
            )
        } else {
            Log.w(TAG, "recoverable stream issue: code=$code $detail")
        }
    }

    private fun handleRenderedFrame(presentationTimeUs: Long) {
        val callback = synchronized(lock) {
            streamStats.renderedFrames += 1
            readiness.onVideoFrame(SystemClock.elapsedRealtime())
            maybeCompletePrepareLocked()
            // A frame counts as fresh only if its millisecond time is strictly greater than the
            // baseline, so a frame in the same millisecond does not resolve the waiter.
            freshFrameCallback?.takeIf { readiness.lastVideoAtMs > freshFrameBaseline }
                ?.also { freshFrameCallback = null }
        }
        callback?.invoke(true)
    }

    private fun handleDecoderFailure(code: String, message: String) {
        fail(synchronized(lock) { generation }, code, message)
    }

    /**
     * The caller must hold the lock. Clearing prepareReady makes completion one-shot, and ready()
     * runs while the lock is still held.
     */
    private fun maybeCompletePrepareLocked() {
        if (!readiness.isReady(playing, SystemClock.elapsedRealtime())) return
        val ready = prepareReady ?: return
        prepareReady = null
        prepareFailure = null
        prepareTimeout?.cancel(false)
        prepareTimeout = null
        ready()
    }

    private fun checkAudioHealth(expectedGeneration: Int) {
        val event = synchronized(lock) {
            // Skips stale generations and gaps that have already been reported.
            if (generation != expectedGeneration || audioInterruptionReported) {
                return@synchronized null
            }
            if (!readiness.isAudioInterrupted(SystemClock.elapsedRealtime())) {
                return@synchronized null
            }
            audioInterruptionReported = true
            captureGeneration to
                "PT8 audio stopped for over 500ms: ${diagnostics(expectedGeneration)}"
        } ?: return
        val activeCapture = event.first
        val detail = event.second
        // An interruption escalates only during a capture; during preview it is only logged and
        // the transport stays up.
        if (activeCapture != 0) {
            Log.e(TAG, "DEVICE_RTSP_AUDIO_INTERRUPTED: $detail")
            onAudioInterrupted(
                activeCapture,
                "DEVICE_RTSP_AUDIO_INTERRUPTED",
                detail,
            )
        } else {
            Log.w(TAG, "preview audio interrupted; video transport remains active: $detail")
        }
    }

    private fun diagnostics(expectedGeneration: Int): String = synchronized(lock) {
        // A timer from an old session gets this marker instead of the current session's numbers.
        if (generation != expectedGeneration) return@synchronized "stale-generation"
        // Shows "none" until a PT 8 packet arrives, because the minimum starts at Int.MAX_VALUE.
        val pt8Range = if (streamStats.pt8Packets == 0L) "none" else
            "${streamStats.pt8PayloadMin}-${streamStats.pt8PayloadMax}"
        buildString {
            append("playing=").append(playing)
            append(" video_channel=").append(streamStats.videoChannel ?: "none")
            append(" audio_channel=").append(streamStats.audioChannel ?: "none")
            append(" PT96_seen=").append(streamStats.pt96Seen)
            append(" H264_AU=").append(streamStats.h264AccessUnits)
            append(" rendered=").append(streamStats.renderedFrames)
            append(" PT8=").append(streamStats.pt8Packets)
            append(" PT8_payload=").append(pt8Range)
            append(" PT8_ts_errors=").append(streamStats.pt8TimestampStepErrors)
            append(" PCM=").append(streamStats.pcmBlocks)
            append(" issues=").append(streamStats.issues)
            if (streamStats.lastIssue.isNotEmpty()) {
                append(" last_issue=").append(streamStats.lastIssue)
            }
        }
    }

    private fun fail(expectedGeneration: Int, code: String, message: String) {
        // A blank message falls back to the code as the detail.
        val detail = message.trim().ifEmpty { code }
        val pendingPrepareFailure: ((String, String) -> Unit)?
        val activeCapture: Int
        val activeTransport: AssessmentRtspTcpClient?
        synchronized(lock) {
            // Failures from a superseded generation are dropped.
            if (generation != expectedGeneration) return
            pendingPrepareFailure = prepareFailure
            prepareReady = null
            prepareFailure = null
            activeCapture = captureGeneration
            captureGeneration = 0
            playing = false
            prepareTimeout?.cancel(false)
            prepareTimeout = null
            healthCheck?.cancel(false)
            healthCheck = null
            activeTransport = client
            client = null
        }
        Log.e(TAG, "$code: $detail")
        // Release the transport on the timer thread, off the calling thread.
        activeTransport?.let { transport ->
            timers.execute { transport.release() }
        }
        pendingPrepareFailure?.invoke(code, detail)
        // Routing works like this: with a pending prepare and no capture, only onFailed fires.
        // With a pending prepare and capture 7, both onFailed and onFailure(7, …) fire. With no
        // pending prepare, onFailure always fires, with the capture id or 0.
        if (pendingPrepareFailure != null && activeCapture == 0) return
        onFailure(activeCapture, code, detail)
    }

    /**
     * prepare replaces the whole instance, so the counters are per session.
     */
    private data class StreamStats(
        var pt8Packets: Long = 0,
        var pt96Seen: Boolean = false,
        var pt8PayloadMin: Int = Int.MAX_VALUE,
        var pt8PayloadMax: Int = 0,
        var videoChannel: Int? = null,
        var audioChannel: Int? = null,
        var lastPt8Timestamp: Long? = null,
        var lastPt8PayloadSize: Int = 0,
        var pt8TimestampStepErrors: Long = 0,
        var h264AccessUnits: Long = 0,
        var renderedFrames: Long = 0,
        var pcmBlocks: Long = 0,
        var issues: Long = 0,
        var lastIssue: String = "",
    )
}
