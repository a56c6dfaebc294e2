/*
 * Receives what the native RTSP core reports: parsed responses, per-packet RTP metadata, assembled
 * H.264 access units, PCM blocks and stream issues.
 */
package com.syvinix.maiababywork.assessment.rtsp

interface AssessmentRtspCoreCallbacks {
    fun onRtspResponse(response: RtspCoreResponse)
    fun onRtpPacket(
        interleavedChannel: Int,
        payloadType: Int,
        sequence: Int,
        timestamp: Long,
        ssrc: Long,
        payloadSize: Int
    )
    fun onH264AccessUnit(bytes: ByteArray, rtpTimestamp: Long)
    fun onPcmBlock(bytes: ByteArray, rtpTimestamp: Long)
    fun onIssue(
        code: Int,
        severity: Int,
        message: String,
        payloadType: Int,
        ssrc: Long,
        expected: Long,
        actual: Long
    )
}
