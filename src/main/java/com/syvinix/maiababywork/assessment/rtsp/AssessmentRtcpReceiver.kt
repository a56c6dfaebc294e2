/*
 * Tracks RTP sequence numbers from one sender and builds an RTCP receiver report plus an SDES
 * CNAME packet, framed for RTSP interleaved TCP. record keeps the base and highest sequence
 * numbers and counts wraps. buildInterleavedReport derives cumulative and interval loss from that
 * state and then moves the interval baseline forward, so each report covers the packets since the
 * previous one. Both methods lock on the instance.
 */
package com.syvinix.maiababywork.assessment.rtsp

/**
 * Minimal RFC 3550 receiver reporting for RTSP TCP interleaving.  Reports are
 * framed for the given interleaved RTCP channel.
 */
class AssessmentRtcpReceiver(
    private val receiverSsrc: Long,
    cname: String
) {
    /**
     * The CNAME length is stored in one byte, so the name is cut to 255 bytes.
     */
    private val cnameBytes = cname.toByteArray(Charsets.UTF_8).let {
        if (it.size <= 255) it else it.copyOf(255)
    }
    private var sourceSsrc: Long? = null
    private var baseSequence = 0
    private var maxSequence = 0
    private var sequenceCycles = 0L
    private var received = 0L
    private var expectedPrior = 0L
    private var receivedPrior = 0L

    @Synchronized
    fun record(sequence: Int, ssrc: Long) {
        val seq = sequence and 0xFFFF
        val source = ssrc and 0xFFFF_FFFFL
        // A new or changed SSRC restarts all counters, treating this packet as the first one
        // received.
        if (sourceSsrc != source) {
            sourceSsrc = source
            baseSequence = seq
            maxSequence = seq
            sequenceCycles = 0L
            received = 1L
            expectedPrior = 0L
            receivedPrior = 0L
            return
        }
        // The gap is computed modulo 65536. Only forward steps of 1 to 32767 advance the maximum,
        // and a smaller seq within that range means the counter wrapped. Example: max 65535 and
        // seq 2 give gap 3 and add a cycle. Duplicate and older packets still count as received.
        val gap = (seq - maxSequence) and 0xFFFF
        if (gap in 1..0x7FFF) {
            if (seq < maxSequence) sequenceCycles += 0x1_0000L
            maxSequence = seq
        }
        received++
    }

    @Synchronized
    fun buildInterleavedReport(rtcpChannel: Int): ByteArray? {
        val source = sourceSsrc ?: return null
        val extendedMax = sequenceCycles + maxSequence
        val expected = extendedMax - baseSequence + 1L
        // Clamped to the signed 24-bit range of the report field; duplicates can make it negative.
        val cumulativeLoss = (expected - received).coerceIn(-0x80_0000L, 0x7F_FFFFL)
        val expectedInterval = expected - expectedPrior
        val receivedInterval = received - receivedPrior
        val lostInterval = expectedInterval - receivedInterval
        // Fraction lost is lost over expected for the interval, in units of 1/256. Example: 100
        // expected and 10 lost give 2560/100 = 25.
        val fractionLost = if (expectedInterval <= 0 || lostInterval <= 0) {
            0
        } else {
            ((lostInterval shl 8) / expectedInterval).coerceAtMost(255).toInt()
        }
        expectedPrior = expected; receivedPrior = received

        val report = ByteArray(32)
        // Header with version 2 and one report block, packet type 201, and a length of 7 words
        // after the first (32 bytes in total).
        report[0] = 0x81.toByte(); report[1] = 201.toByte(); write16(report, 2, 7)
        write32(report, 4, receiverSsrc); write32(report, 8, source)
        report[12] = fractionLost.toByte(); write24(report, 13, cumulativeLoss)
        write32(report, 16, extendedMax)
        // SDES chunk: SSRC plus CNAME item with terminating null, padded to 32-bit words
        val sdesLength = (cnameBytes.size + 10) / 4 * 4
        val compound = ByteArray(sdesLength + 36)
        report.copyInto(compound)
        // SDES header with one chunk; its length field is the total in words minus one, counting
        // the 4-byte header.
        compound[32] = 0x81.toByte(); compound[33] = 202.toByte(); write16(compound, 34, (sdesLength + 4) / 4 - 1)
        write32(compound, 36, receiverSsrc); compound[40] = 1
        compound[41] = cnameBytes.size.toByte(); cnameBytes.copyInto(compound, 42)
        val out = ByteArray(4 + compound.size)
        // Interleaved framing is '$', the channel byte and a 16-bit big-endian length, followed by
        // the compound packet.
        out[0] = '$'.code.toByte(); out[1] = rtcpChannel.toByte(); write16(out, 2, compound.size)
        compound.copyInto(out, 4)
        return out
    }

    private fun write16(target: ByteArray, offset: Int, value: Int) {
        target[offset] = (value ushr 8).toByte()
        target[offset + 1] = value.toByte()
    }

    private fun write24(target: ByteArray, offset: Int, value: Long) {
        val unsigned = value and 0x00FF_FFFFL
        target[offset] = ((unsigned ushr 16) and 0xFF).toByte()
        target[offset + 1] = ((unsigned ushr 8) and 0xFF).toByte()
        target[offset + 2] = (unsigned and 0xFF).toByte()
    }

    /**
     * Writes big-endian, and only the low 32 bits of value are written.
     */
    private fun write32(target: ByteArray, offset: Int, value: Long) {
        target[offset] = ((value ushr 24) and 0xFF).toByte()
        target[offset + 1] = ((value ushr 16) and 0xFF).toByte()
        target[offset + 2] = ((value ushr 8) and 0xFF).toByte()
        target[offset + 3] = (value and 0xFF).toByte()
    }
}
