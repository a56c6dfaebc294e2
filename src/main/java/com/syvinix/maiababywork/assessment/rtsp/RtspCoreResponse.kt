/*
 * Carries one RTSP reply's status line, headers and raw body bytes.
 */
package com.syvinix.maiababywork.assessment.rtsp

data class RtspCoreResponse(
  val statusCode: Int,
  val reason: String,
  val headers: Map<String, String>,
  val body: ByteArray,
)
