package com.syvinix.maiababywork.host

import android.graphics.BitmapFactory
import android.util.Base64
import camera.RtspCameraServer
import com.facebook.react.bridge.JavaOnlyMap
import com.syvinix.maiababywork.assessment.CameraMedia
import com.syvinix.maiababywork.assessment.publishApNetwork
import com.syvinix.maiababywork.assessment.rebindPipeline
import com.syvinix.maiababywork.assessment.settleDynamic
import com.syvinix.maiababywork.liveplayer.LiveViews
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject

private var camera: RtspCameraServer? = null
private var boundHost: JsHost? = null
private var toneHz = 0
private var seen = 0

/** Runner host steps for the camera stand-ins (RTSP, WebSocket); true when [verb] is one of them. */
fun cameraSteps(host: JsHost, verb: String, rest: String): Boolean =
  when (verb) {
    // rtsp-camera <tint> <toneHz>: makes an I_PCM H.264 stream and a tone WAV, starts the camera
    // stand-in on a free port, publishes the AP network and binds the pipeline to this host.
    "rtsp-camera" -> {
      val (tint, tone) = rest.split(' ').map(String::toInt)
      toneHz = tone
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
    // camera-media: the newest image event's size and mean colour, and whether each audio block
    // since the last look is the current camera's tone.
    "camera-media" -> {
      val media = host.events.drop(seen).filter { it.startsWith("event MaiaAssessmentMediaPipelineEvent") }
        .map { JSONObject(it.substringAfter("Event ")) }
      seen = host.events.size
      media.lastOrNull { it.getString("type") == "image" }?.let {
        val jpeg = Base64.decode(it.getString("base64"), 0)
        val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        val pixels = IntArray(image.width * image.height).also { p -> image.getPixels(p, 0, image.width, 0, 0, image.width, image.height) }
        println("image ${image.width}x${image.height} mean rgb ${CameraMedia.meanRgb(pixels).map(Double::toInt)}")
      }
      val blocks = media.filter { it.getString("type") == "audio" }
      println("audio ${blocks.size} blocks of the $toneHz Hz tone: ${blocks.all { CameraMedia.isToneBlock(Base64.decode(it.getString("base64"), 0), toneHz) }}"); true
    }
    // camera-view <tag> <Manager> {props}: `view` (the first time) or `props` with $CAMERA -> the camera's URL.
    "camera-view" -> {
      val (tag, manager, props) = rest.split(' ', limit = 3)
      if (host.view(tag.toInt()) == null) host.mount(tag.toInt(), manager)
      host.props(tag.toInt(), fromJson(JSONObject(props.replace("\$CAMERA", camera?.url ?: ""))) as JavaOnlyMap); true
    }
    // camera-view-wait <tag> <ms>: runs the looper until the view sends a new event or <ms> pass, then its player's state.
    "camera-view-wait" -> {
      val (tag, ms) = rest.split(' ')
      val seen = host.events.size
      host.await(ms.toLong()) { host.events.drop(seen).any { it.startsWith("event view $tag ") } }
      println(LiveViews.state(tag.toInt(), host.view(tag.toInt()))); true
    }
    // camera-view-drop <tag>: removes and drops the view, telling whether its player was released.
    "camera-view-drop" -> {
      val view = host.drop(rest.toInt())
      println("view $rest " + if (view == null) "none" else "dropped, player " + if (LiveViews.playerView(view)?.player == null) "released" else "kept"); true
    }
    "camera-drop" -> { camera?.drop(); true }
    "camera-stop" -> { camera?.close(); camera = null; true }
    else -> false
  }
