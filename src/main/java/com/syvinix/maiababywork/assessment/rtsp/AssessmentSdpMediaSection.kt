package com.syvinix.maiababywork.assessment.rtsp

/**
 * control may be null.
 */
private data class AssessmentSdpMediaSection(
    val mediaType: String,
    val payloadTypes: Set<Int>,
    val control: String?,
)
