package com.syvinix.maiababywork.host

/** Runner host steps for Wi-Fi scan results, connection, networks; true when [verb] is one of them. */
fun wifiSteps(host: JsHost, verb: String, rest: String): Boolean =
  when (verb) {
    else -> false
  }
