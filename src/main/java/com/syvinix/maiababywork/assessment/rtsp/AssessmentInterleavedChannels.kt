/*
 * Pairs the interleaved channel numbers that carry RTP and RTCP for one stream.
 */
package com.syvinix.maiababywork.assessment.rtsp

data class AssessmentInterleavedChannels(val rtp: Int, val rtcp: Int)
