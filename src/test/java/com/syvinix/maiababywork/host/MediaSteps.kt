package com.syvinix.maiababywork.host

/** Runner host steps for microphone input, the crop editor; true when [verb] is one of them. */
fun mediaSteps(host: JsHost, verb: String, rest: String): Boolean =
  when (verb) {
    else -> false
  }
