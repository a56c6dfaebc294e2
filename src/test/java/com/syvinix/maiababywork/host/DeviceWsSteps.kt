package com.syvinix.maiababywork.host

import camera.DeviceWebSocketServer

/** Runner host steps for the camera's WebSocket endpoint stand-in; true when [verb] is one of them. */
fun deviceWsSteps(host: JsHost, verb: String, rest: String): Boolean =
  when (verb) {
    // ws-server [port]: starts the stand-in on 127.0.0.1 (a free port when none is given)
    "ws-server" -> {
      DeviceWs.server?.close()
      DeviceWs.server = DeviceWebSocketServer(rest.toIntOrNull() ?: 0).also { println("ws-server ${it.url}") }
      true
    }
    // ws-server-close [code] [reason]: the device closes its connections
    "ws-server-close" -> {
      val code = rest.substringBefore(' ').toIntOrNull() ?: 1000
      DeviceWs.server?.closeConnections(code, rest.substringAfter(' ', ""))
      true
    }
    // ws-server-received: prints the frames the stand-in has received
    "ws-server-received" -> { println("ws-server received ${DeviceWs.server?.received}"); true }
    else -> false
  }

object DeviceWs {
  var server: DeviceWebSocketServer? = null
}
