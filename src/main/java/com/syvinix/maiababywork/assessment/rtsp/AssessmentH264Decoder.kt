/*
 * Decodes H.264 access units onto a TextureView's surface with a MediaCodec, doing all codec work
 * on one dedicated HandlerThread. The reset, bind, seedParameterSets and release calls block the
 * caller until the thread has run them, while queue only posts its work. A generation counter
 * discards stale work: each call carries an expectedGeneration and does nothing if it no longer
 * matches. The codec is built lazily, once a valid surface, an SPS and a PPS all exist, and is
 * torn down when the parameter sets change or decoding throws. Units are skipped until an IDR is
 * queued, and again after a failure or a missed input buffer.
 */
package com.syvinix.maiababywork.assessment.rtsp

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.TextureView
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class AssessmentH264Decoder(
    private val onFrameRendered: (Long) -> Unit,
    private val onFailure: (code: String, message: String) -> Unit,
) {
    /**
     * Every field below is read and written only inside blocks run on this thread's looper, so
     * none of them needs locking.
     */
    private val thread = HandlerThread("AssessmentH264Codec").apply { start() }
    private val handler = Handler(thread.looper)
    private var surface: Surface? = null
    private var codec: MediaCodec? = null
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null
    private var configuredSps: ByteArray? = null
    private var configuredPps: ByteArray? = null
    /**
     * While true, units without an IDR slice (type 5) are dropped, because the decoder needs a
     * sync point before it can decode predicted frames.
     */
    private var awaitingSyncFrame = true
    /**
     * Matched against each call's expectedGeneration. Reset sets it and release increments it, so
     * work posted for an older session returns without touching the codec.
     */
    private var generation = 0
    /**
     * Counts decode failures since the last rendered frame. The frame-rendered listener sets it
     * back to zero.
     */
    private var consecutiveFailures = 0

    /**
     * Drops the codec and the parameter sets but keeps the surface, so a later seed or queue can
     * rebuild the codec on that surface.
     */
    fun reset(newGeneration: Int) = runOnThread {
        generation = newGeneration
        releaseCodecOnThread()
        sps = null
        pps = null
        configuredSps = null
        configuredPps = null
        awaitingSyncFrame = true
        consecutiveFailures = 0
    }

    /**
     * The codec is released first because it was configured with the old Surface. A null view, or
     * a view with no SurfaceTexture, leaves surface null, so no codec is built until bind is
     * called again.
     */
    fun bind(textureView: TextureView?, expectedGeneration: Int) = runOnThread {
        if (generation != expectedGeneration) return@runOnThread
        releaseCodecOnThread()
        surface?.release()
        surface = textureView?.surfaceTexture?.let(::Surface)
        runCatching { ensureCodecOnThread() }.onFailure { releaseCodecOnThread() }
    }

    /**
     * Stores copies of the SPS and PPS without start codes, so the codec can be built before any
     * in-band parameter sets arrive.
     */
    fun seedParameterSets(initialSps: ByteArray, initialPps: ByteArray, expectedGeneration: Int) = runOnThread {
        if (generation != expectedGeneration) return@runOnThread
        sps = initialSps.stripAnnexBStartCode().copyOf()
        pps = initialPps.stripAnnexBStartCode().copyOf()
        runCatching { ensureCodecOnThread() }.onFailure { releaseCodecOnThread() }
    }

    /**
     * Returns handler.post's result. True only means the work was posted, not that the unit was
     * decoded.
     */
    fun queue(accessUnit: ByteArray, rtpTimestamp: Long, expectedGeneration: Int): Boolean =
        handler.post {
            runCatching {
                if (generation != expectedGeneration) return@post
                val nalUnits = splitAnnexBNalUnits(accessUnit)
                // The unit's parameter sets are recorded first, and a change releases the codec so
                // it is rebuilt with them. Units with no coded slice then stop here.
                updateParameterSets(nalUnits)
                if (nalUnits.isEmpty() || nalUnits.none(::isVclNal)) return@post
                val containsIdr = nalUnits.containsNalType(5)
                if (awaitingSyncFrame && !containsIdr) return@post

                // SPS and PPS are stripped because the codec already receives them as csd-0 and
                // csd-1.
                val slices = nalUnits.filterNot(::isParameterSetNal)
                val annexB = slices.toAnnexBAccessUnit()
                val activeCodec = ensureCodecOnThread() ?: return@post
                // First try without waiting. If no buffer is free, draining output can free one
                // before a second wait of up to 10 ms.
                var inputIndex = activeCodec.dequeueInputBuffer(0)
                if (inputIndex < 0) {
                    drainOnThread(activeCodec)
                    inputIndex = activeCodec.dequeueInputBuffer(10_000)
                }
                if (inputIndex >= 0) {
                    activeCodec.getInputBuffer(inputIndex)?.apply {
                        if (capacity() < annexB.size) {
                            throw IllegalStateException("H264 access unit ${annexB.size} exceeds codec input buffer ${capacity()}")
                        }
                        clear()
                        put(annexB)
                    }
                    // The RTP clock runs at 90 kHz. The timestamp is masked to unsigned 32 bits
                    // and converted to microseconds, e.g. 180000 * 1000000 / 90000 = 2000000 us.
                    val pts = (rtpTimestamp and 0xFFFF_FFFFL) * 1_000_000L / 90_000L
                    activeCodec.queueInputBuffer(inputIndex, 0, annexB.size, pts, 0)
                    if (containsIdr) awaitingSyncFrame = false
                } else {
                    // The unit was dropped, and later predicted frames would reference it, so
                    // decoding waits for the next IDR.
                    awaitingSyncFrame = true
                }
                drainOnThread(activeCodec)
            }.onFailure { error ->
                releaseCodecOnThread()
                awaitingSyncFrame = true
                // The first MAX_RECOVERABLE_FAILURES failures are only logged. Each later failure
                // is reported through onFailure until a rendered frame clears the count.
                consecutiveFailures += 1
                if (consecutiveFailures <= MAX_RECOVERABLE_FAILURES) {
                    Log.w(TAG, "recovering decoder after H264 failure $consecutiveFailures/$MAX_RECOVERABLE_FAILURES", error)
                } else {
                    onFailure("H264_DECODE_FAILED", error.nonemptyMessage("H264 decode failed"))
                }
            }
        }

    /**
     * Incrementing generation makes any queue work still posted return early.
     */
    fun release() = runOnThread {
        generation += 1
        releaseCodecOnThread()
        surface?.release()
        surface = null
        sps = null
        pps = null
        configuredSps = null
        configuredPps = null
        awaitingSyncFrame = true
        consecutiveFailures = 0
    }

    /**
     * Returns null when the surface is invalid or a parameter set is missing, and the caller then
     * drops the unit. Max input size is width*height with a 1 MiB floor, e.g. 1920x1080 gives
     * 2073600 bytes.
     */
    private fun ensureCodecOnThread(): MediaCodec? {
        codec?.also { return it }
        val activeSurface = surface?.takeIf(Surface::isValid) ?: return null
        val activeSps = sps ?: return null
        val activePps = pps ?: return null
        val dimensions = AssessmentH264Sps.dimensions(activeSps)
            ?: AssessmentH264Dimensions(1280, 720)
        val format = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            dimensions.width,
            dimensions.height,
        )
        format.setByteBuffer("csd-0", ByteBuffer.wrap(activeSps.withStartCode()))
        format.setByteBuffer("csd-1", ByteBuffer.wrap(activePps.withStartCode()))
        format.setInteger(
            MediaFormat.KEY_MAX_INPUT_SIZE,
            maxOf(MIN_INPUT_BUFFER_SIZE, dimensions.width * dimensions.height),
        )
        format.setInteger(MediaFormat.KEY_PRIORITY, 0)

        val newCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        // Assigned before configure and start, so if either throws, the caller's
        // releaseCodecOnThread still finds and frees this codec.
        codec = newCodec
        // The listener runs on handler, so clearing consecutiveFailures stays on the codec thread.
        newCodec.setOnFrameRenderedListener({ _, presentationTimeUs, _ ->
            consecutiveFailures = 0
            onFrameRendered(presentationTimeUs)
        }, handler)
        newCodec.configure(format, activeSurface, null, 0)
        newCodec.start()
        // These copies record what this codec was built with, so updateParameterSets can detect a
        // change.
        configuredSps = activeSps.copyOf()
        configuredPps = activePps.copyOf()
        return newCodec
    }

    /**
     * The last SPS (type 7) and PPS (type 8) in the list win. If a codec exists and either set
     * differs from its configured copy, the codec is released.
     */
    private fun updateParameterSets(nalUnits: List<ByteArray>) {
        nalUnits.forEach { nal ->
            when (nal.firstOrNull()?.toInt()?.and(0x1F)) {
                7 -> sps = nal
                8 -> pps = nal
            }
        }
        if (codec != null && (!sps.contentEqualsNullable(configuredSps) || !pps.contentEqualsNullable(configuredPps))) {
            releaseCodecOnThread()
        }
    }

    /**
     * Renders each ready output buffer to the surface without waiting. Format and buffer change
     * notices are read past, and any other negative index ends the loop.
     */
    private fun drainOnThread(activeCodec: MediaCodec) {
        val bufferInfo = MediaCodec.BufferInfo()
        while (true) {
            when (val outputIndex = activeCodec.dequeueOutputBuffer(bufferInfo, 0)) {
                MediaCodec.INFO_TRY_AGAIN_LATER -> return
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> activeCodec.outputFormat
                MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> Unit
                else -> if (outputIndex >= 0) activeCodec.releaseOutputBuffer(outputIndex, true) else return
            }
        }
    }

    /**
     * The field is cleared before stop and release, so a throwing stop cannot leave a dead codec
     * referenced. Errors from both calls are only logged.
     */
    private fun releaseCodecOnThread() {
        val activeCodec = codec ?: return
        codec = null
        runCatching { activeCodec.stop() }.onFailure { error ->
            Log.w(TAG, "decoder stop failed during cleanup", error)
        }
        runCatching { activeCodec.release() }.onFailure { error ->
            Log.w(TAG, "decoder release failed during cleanup", error)
        }
    }

    /**
     * When already on the codec thread, the block runs inline, because waiting on its own looper
     * would deadlock. Otherwise the caller waits up to 5 s and rethrows any error from the block.
     * After a timeout the block may still run later.
     */
    private fun runOnThread(block: () -> Unit) {
        if (Looper.myLooper() == thread.looper) {
            block()
            return
        }
        var error: Throwable? = null
        val latch = CountDownLatch(1)
        handler.post {
            try {
                block()
            } catch (thrown: Throwable) {
                error = thrown
            } finally {
                latch.countDown()
            }
        }
        if (!latch.await(5, TimeUnit.SECONDS)) {
            throw IllegalStateException("H264 decoder thread timed out")
        }
        error?.let { throw it }
    }

    // Splits an Annex B byte stream on 3- and 4-byte start codes, dropping empty NAL units.
    private fun splitAnnexBNalUnits(bytes: ByteArray): List<ByteArray> {
        // Each entry holds a start code's offset and its length, 3 or 4.
        val startCodes = mutableListOf<Pair<Int, Int>>()
        var index = 0
        // A start code in the last three bytes is never searched for, since it would have no
        // payload.
        while (index + 3 < bytes.size) {
            val startCodeLength = when {
                bytes[index].toInt() == 0 && bytes[index + 1].toInt() == 0 && bytes[index + 2].toInt() == 1 -> 3
                index + 4 <= bytes.size && bytes[index].toInt() == 0 && bytes[index + 1].toInt() == 0 &&
                    bytes[index + 2].toInt() == 0 && bytes[index + 3].toInt() == 1 -> 4
                else -> 0
            }
            if (startCodeLength > 0) {
                startCodes += index to startCodeLength
                index += startCodeLength
            } else {
                index += 1
            }
        }
        // Each NAL runs from the end of its start code to the next start code or the end of the
        // array, and bytes before the first start code are dropped. For example, 00 00 01 67 AA 00
        // 00 00 01 68 BB yields [67 AA] and [68 BB].
        return startCodes.mapIndexedNotNull { position, (start, length) ->
            val end = startCodes.getOrNull(position + 1)?.first ?: bytes.size
            val nalStart = start + length
            if (nalStart < end) bytes.copyOfRange(nalStart, end) else null
        }
    }

    private fun List<ByteArray>.toAnnexBAccessUnit(): ByteArray {
        val size = sumOf { nal -> 4 + nal.size }
        val result = ByteArray(size)
        var destination = 0
        forEach { nal ->
            // 00 00 00 01 start code; the leading zeros are already in the fresh array
            result[destination + 3] = 1
            destination += 4
            nal.copyInto(result, destination)
            destination += nal.size
        }
        return result
    }

    /**
     * The 4-byte code is checked first. When no start code is found, the same array is returned,
     * hence the copyOf calls in seedParameterSets.
     */
    private fun ByteArray.stripAnnexBStartCode(): ByteArray = when {
        size >= 4 && this[0].toInt() == 0 && this[1].toInt() == 0 && this[2].toInt() == 0 && this[3].toInt() == 1 ->
            copyOfRange(4, size)
        size >= 3 && this[0].toInt() == 0 && this[1].toInt() == 0 && this[2].toInt() == 1 ->
            copyOfRange(3, size)
        else -> this
    }

    private fun ByteArray.withStartCode(): ByteArray = byteArrayOf(0, 0, 0, 1) + this

    private fun List<ByteArray>.containsNalType(expectedType: Int): Boolean =
        any { nal -> nal.firstOrNull()?.toInt()?.and(0x1F) == expectedType }

    private fun isVclNal(nal: ByteArray): Boolean =
        (nal.firstOrNull()?.toInt()?.and(0x1F)) in 1..5

    private fun isParameterSetNal(nal: ByteArray): Boolean {
        val nalType = nal.firstOrNull()?.toInt()?.and(0x1F)
        return nalType == 7 || nalType == 8
    }

    /**
     * Returns false when either side is null, so a missing configured copy counts as a change.
     */
    private fun ByteArray?.contentEqualsNullable(other: ByteArray?): Boolean =
        this != null && other != null && this.contentEquals(other)

    /**
     * Uses the trimmed message, or the fallback with the exception's class name when the message
     * is null or blank.
     */
    private fun Throwable.nonemptyMessage(fallback: String): String =
        message?.trim().orEmpty().ifBlank { "$fallback (${javaClass.simpleName})" }

    companion object {
        private const val TAG = "AssessmentH264Decoder"
        private const val MIN_INPUT_BUFFER_SIZE = 1024 * 1024
        private const val MAX_RECOVERABLE_FAILURES = 2
    }
}
