package com.syvinix.maiababywork.host

/** Runner host steps for OTA files and the update server; true when [verb] is one of them. */
fun otaSteps(host: JsHost, verb: String, rest: String): Boolean =
  when (verb) {
    else -> false
  }
