/*
 * Endpoints and H.264 parameter sets taken from a DESCRIBE response.
 */
package com.syvinix.maiababywork.assessment.rtsp

internal data class AssessmentSdp(
    val videoSetupUrl: String,
    val audioSetupUrl: String,
    val aggregateUrl: String,
    val sps: ByteArray?,
    val pps: ByteArray?,
)
