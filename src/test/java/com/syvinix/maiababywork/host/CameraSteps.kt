package com.syvinix.maiababywork.host

import camera.RtspCameraServer
import com.syvinix.maiababywork.assessment.CameraMedia
import com.syvinix.maiababywork.assessment.publishApNetwork
import com.syvinix.maiababywork.assessment.rebindPipeline
import com.syvinix.maiababywork.assessment.settleDynamic
import java.nio.file.Files
import org.json.JSONArray

private var camera: RtspCameraServer? = null
private var boundHost: JsHost? = null

/** Runner host steps for the camera stand-ins (RTSP, WebSocket); true when [verb] is one of them. */
fun cameraSteps(host: JsHost, verb: String, rest: String): Boolean =
  when (verb) {
    // rtsp-camera <tint> <toneHz>: makes an I_PCM H.264 stream and a tone WAV, starts the camera
    // stand-in on a free port, publishes the AP network and binds the pipeline to this host.
    "rtsp-camera" -> {
      val (tint, tone) = rest.split(' ').map(String::toInt)
      camera?.close()
      camera = CameraMedia.camera(Files.createTempDirectory("camera").toFile(), tint, tone)
      publishApNetwork(host.context)
      if (boundHost !== host) host.rebindPipeline().also { boundHost = host }
      println("camera ${camera!!.url}"); true
    }
    // camera-call Module.method [args]: calls a method (Dynamic arguments too), $CAMERA -> the URL.
    "camera-call" -> {
      val name = rest.substringBefore(' ')
      val args = JSONArray(rest.substringAfter(' ', "[]").replace("\$CAMERA", camera?.url ?: ""))
      println("$name -> ${host.settleDynamic(name.substringBefore('.'), name.substringAfter('.'), args).settled}"); true
    }
    "camera-drop" -> { camera?.drop(); true }
    "camera-stop" -> { camera?.close(); camera = null; true }
    else -> false
  }
