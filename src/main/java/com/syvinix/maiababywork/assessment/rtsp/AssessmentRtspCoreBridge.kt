/*
 * Wraps a native RTSP parser and depacketizer. Connection bytes go in through push, and the native
 * side calls back into the private on* methods, which forward to the supplied callbacks. The
 * handle is created at construction. Every public call holds one lock and does nothing once
 * release has zeroed the handle, so native code is never entered during or after release. The
 * native library is loaded in the companion initializer.
 */
package com.syvinix.maiababywork.assessment.rtsp

import java.util.Locale

/** JNI owner for the native RTSP state machine and depacketizers. */
class AssessmentRtspCoreBridge(
    private val callbacks: AssessmentRtspCoreCallbacks
) {
    companion object {
        init {
            System.loadLibrary("maia_assessment_rtsp")
        }
    }

    private val lock = Any()
    /**
     * Handle 0 means released; the bridge passes itself so native code can call the on* methods.
     */
    private var handle = nativeCreate(callback = this)

    fun push(bytes: ByteArray, length: Int) = synchronized(lock) {
        if (handle != 0L) nativePush(handle, bytes, length)
    }

    fun reset() = synchronized(lock) { if (handle != 0L) nativeReset(handle) }

    fun configureChannels(video: AssessmentInterleavedChannels, audio: AssessmentInterleavedChannels) = synchronized(lock) {
        if (handle != 0L) nativeConfigureChannels(handle, video.rtp, video.rtcp, audio.rtp, audio.rtcp)
    }

    /**
     * Clears the handle before freeing it, so later calls see 0 and skip native code; a second
     * release does nothing.
     */
    fun release() = synchronized(lock) {
        val owned = handle
        handle = 0L
        if (owned != 0L) nativeRelease(owned)
    }

    /**
     * Called only from native code, hence the suppression. Header names are lowercased with the
     * root locale, and a repeated name keeps its last value.
     */
    @Suppress("unused")
    private fun onRtspResponse(
        statusCode: Int,
        reason: String,
        headerNames: Array<String>,
        headerValues: Array<String>,
        body: ByteArray
    ) {
        val headers = buildMap {
            headerNames.indices.forEach { index ->
                put(headerNames[index].lowercase(Locale.ROOT), headerValues[index])
            }
        }
        callbacks.onRtspResponse(RtspCoreResponse(statusCode, reason, headers, body))
    }

    @Suppress("unused")
    private fun onRtpPacket(
        interleavedChannel: Int, payloadType: Int, sequence: Int, timestamp: Long, ssrc: Long, payloadSize: Int
    ) = callbacks.onRtpPacket(interleavedChannel, payloadType, sequence, timestamp, ssrc, payloadSize)

    @Suppress("unused")
    private fun onH264AccessUnit(bytes: ByteArray, rtpTimestamp: Long) =
        callbacks.onH264AccessUnit(bytes, rtpTimestamp)

    @Suppress("unused")
    private fun onPcmBlock(bytes: ByteArray, rtpTimestamp: Long) =
        callbacks.onPcmBlock(bytes, rtpTimestamp)

    @Suppress("unused")
    private fun onIssue(code: Int, severity: Int, message: String, payloadType: Int, ssrc: Long, expected: Long, actual: Long) =
        callbacks.onIssue(code, severity, message, payloadType, ssrc, expected, actual)

    private external fun nativeCreate(callback: Any): Long
    private external fun nativePush(handle: Long, data: ByteArray, length: Int)
    private external fun nativeReset(handle: Long)
    private external fun nativeConfigureChannels(
        handle: Long, videoRtp: Int, videoRtcp: Int, audioRtp: Int, audioRtcp: Int
    )

    private external fun nativeRelease(handle: Long)
}
