package com.syvinix.maiababywork.host

/** Runner host steps for the camera stand-ins (RTSP, WebSocket); true when [verb] is one of them. */
fun cameraSteps(host: JsHost, verb: String, rest: String): Boolean =
  when (verb) {
    else -> false
  }
