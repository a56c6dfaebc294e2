/*
 * One SDP media section: type, payload types and control attribute.
 */
package com.syvinix.maiababywork.assessment.rtsp

internal data class AssessmentSdpMediaSection(
    val mediaType: String,
    val payloadTypes: Set<Int>,
    val control: String?,
)
