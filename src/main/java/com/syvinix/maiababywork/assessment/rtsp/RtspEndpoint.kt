/*
 * Groups an RTSP URI with a host and port, visible module-wide only.
 */
package com.syvinix.maiababywork.assessment.rtsp

import java.net.URI

internal data class RtspEndpoint(
  val uri: URI,
  val host: String,
  val port: Int,
)
