package com.syvinix.maiababywork.host

/** Runner host steps for location fixes; true when [verb] is one of them. */
fun locationSteps(host: JsHost, verb: String, rest: String): Boolean =
  when (verb) {
    else -> false
  }
