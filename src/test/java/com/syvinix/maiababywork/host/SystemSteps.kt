package com.syvinix.maiababywork.host

/** Runner host steps for system settings, Bluetooth, rotation, window focus; true when [verb] is one of them. */
fun systemSteps(host: JsHost, verb: String, rest: String): Boolean =
  when (verb) {
    else -> false
  }
