package com.syvinix.maiababywork.assessment

import camera.RtspCameraServer
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/**
 * Inputs for the camera stand-in, made at test time: a Baseline H.264 Annex-B stream of IDR
 * pictures coded as I_PCM macroblocks (a horizontal gradient of [tint] drifting by frame) and a
 * 16 kHz mono WAV tone.
 */
object CameraMedia {
  fun camera(dir: File, tint: Int, toneHz: Int, width: Int = 160, height: Int = 96): RtspCameraServer {
    dir.mkdirs()
    val video = File(dir, "video-$tint.h264").apply { writeBytes(h264(width, height, 10, tint)) }
    val audio = File(dir, "audio-$toneHz.wav").apply { writeBytes(wav(toneHz)) }
    return RtspCameraServer(video, audio)
  }

  fun h264(width: Int, height: Int, frames: Int, tint: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val (wMbs, hMbs) = width / 16 to height / 16
    fun nal(header: Int, write: Bits.() -> Unit) {
      val rbsp = Bits().apply { write(); trailing() }.bytes()
      out.write(byteArrayOf(0, 0, 0, 1, header.toByte()))
      var zeros = 0
      rbsp.forEach { b ->
        if (zeros >= 2 && (b.toInt() and 0xFF) <= 3) { out.write(3); zeros = 0 }
        out.write(b.toInt()); zeros = if (b.toInt() == 0) zeros + 1 else 0
      }
    }
    repeat(frames) { frame ->
      nal(0x67) { u(8, 66); u(8, 0); u(8, 30); ue(0); ue(0); ue(2); ue(1); u(1, 0); ue(wMbs - 1); ue(hMbs - 1); u(1, 1); u(1, 1); u(1, 0); u(1, 0) }
      nal(0x68) { ue(0); ue(0); u(1, 0); u(1, 0); ue(0); ue(0); ue(0); u(1, 0); u(2, 0); se(0); se(0); se(0); u(1, 1); u(1, 0); u(1, 0) }
      nal(0x65) {
        ue(0); ue(7); ue(0); u(4, 0); ue(frame % 2); u(1, 0); u(1, 0); se(0); ue(1)
        for (mb in 0 until wMbs * hMbs) {
          ue(25); align()
          val x0 = mb % wMbs * 16
          for (i in 0 until 256) u(8, (16 + (x0 + i % 16 + frame * 4) % width * 200 / width).coerceIn(16, 235))
          repeat(64) { u(8, 128 + tint) }
          repeat(64) { u(8, 128 - tint) }
        }
      }
    }
    return out.toByteArray()
  }

  fun samples(toneHz: Int, count: Int = 16_000): ShortArray =
    ShortArray(count) { (sin(2 * PI * toneHz * it / 16_000) * 12_000).toInt().toShort() }

  fun wav(toneHz: Int): ByteArray {
    val pcm = samples(toneHz)
    return ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
      put("RIFF".toByteArray()); putInt(36 + pcm.size * 2); put("WAVEfmt ".toByteArray())
      putInt(16); putShort(1); putShort(1); putInt(16_000); putInt(32_000); putShort(2); putShort(16)
      put("data".toByteArray()); putInt(pcm.size * 2); pcm.forEach { putShort(it) }
    }.array()
  }

  /** What the camera's A-law leaves of the tone, as 16-bit little-endian PCM (G.711 decoding). */
  fun alawPcm(toneHz: Int): ByteArray {
    val pcm = samples(toneHz)
    return ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
      pcm.forEach { sample ->
        val a = RtspCameraServer.alaw(sample).toInt() xor 0x55
        var t = (a and 0x0F) shl 4
        val seg = (a and 0x70) shr 4
        t = if (seg == 0) t + 8 else (t + 0x108) shl (seg - 1)
        putShort((if (a and 0x80 != 0) t else -t).toShort())
      }
    }.array()
  }

  /** True when [pcm] is a 1,280-byte block of what the camera's A-law leaves of the tone. */
  fun isToneBlock(pcm: ByteArray, toneHz: Int): Boolean {
    val sent = alawPcm(toneHz)
    return pcm.size == 1_280 && (0 until sent.size step 1_280).any { at -> (0 until 1_280).all { pcm[it] == sent[(at + it) % sent.size] } }
  }

  /** Mean red, green and blue of ARGB pixels. */
  fun meanRgb(argb: IntArray): List<Double> = listOf(16, 8, 0).map { shift -> argb.map { it shr shift and 255 }.average() }

  class Bits {
    private val out = ByteArrayOutputStream()
    private var current = 0
    private var count = 0
    fun u(n: Int, value: Int) {
      for (i in n - 1 downTo 0) {
        current = (current shl 1) or ((value shr i) and 1)
        if (++count == 8) { out.write(current); current = 0; count = 0 }
      }
    }
    fun ue(value: Int) {
      val v = value + 1
      val bits = 32 - Integer.numberOfLeadingZeros(v)
      u(bits - 1, 0); u(bits, v)
    }
    fun se(value: Int) = ue(if (value > 0) 2 * value - 1 else -2 * value)
    fun align() { while (count != 0) u(1, 0) }
    fun trailing() { u(1, 1); align() }
    fun bytes(): ByteArray = out.toByteArray()
  }
}

/** Publishes a Wi-Fi network as the device AP route, as the Wi-Fi module does once it joined the AP. */
fun publishApNetwork(context: android.content.Context): android.net.Network {
  val network = org.robolectric.shadows.ShadowNetwork.newInstance(101)
  val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
  org.robolectric.Shadows.shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
  val cm = context.getSystemService(android.net.ConnectivityManager::class.java)
  org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(network, caps)
  com.syvinix.maiababywork.wifi.ApNetworkHolder.begin(7L, "MAIA-CAMERA")
  com.syvinix.maiababywork.wifi.ApNetworkHolder.publish(7L, "MAIA-CAMERA", network, "specifier")
  return network
}

/**
 * JsHost.call for methods taking a Dynamic (JsHost passes plain values; RN's bridge wraps them):
 * calls `module.method` with the JSON arguments and waits for its promise.
 */
fun com.syvinix.maiababywork.host.JsHost.settleDynamic(module: String, method: String, args: JSONArray): com.syvinix.maiababywork.host.HostPromise {
  val target = checkNotNull(module(module)) { "unknown module $module" }
  val function = target.javaClass.methods.first { it.name == method && it.isAnnotationPresent(com.facebook.react.bridge.ReactMethod::class.java) }
  val promise = com.syvinix.maiababywork.host.HostPromise()
  var index = 0
  val values = function.parameterTypes.map { type ->
    val value = if (type == com.facebook.react.bridge.Promise::class.java) null else com.syvinix.maiababywork.host.fromJson(args.opt(index++))
    when (type) {
      com.facebook.react.bridge.Promise::class.java -> promise.promise
      com.facebook.react.bridge.Dynamic::class.java -> com.facebook.react.bridge.DynamicFromObject(value)
      else -> value
    }
  }
  function.invoke(target, *values.toTypedArray())
  check(await(60_000) { promise.settled != null }) { "$module.$method did not settle" }
  return promise
}

/**
 * The app's React host builds the pipeline's shared coordinator with its own context while the
 * activity starts, before JsHost asks the package: events would go to that context, not to JsHost.
 * Builds the module and the view manager again from the same package with JsHost's context.
 */
fun com.syvinix.maiababywork.host.JsHost.rebindPipeline() {
  val pipeline = packages().filterIsInstance<MaiaAssessmentMediaPipelinePackage>().single()
  MaiaAssessmentMediaPipelinePackage::class.java.getDeclaredField("coordinator").apply { isAccessible = true }.set(pipeline, null)
  modules[MaiaAssessmentMediaPipelineModule.MODULE_NAME] = pipeline.createNativeModules(context).single()
  @Suppress("UNCHECKED_CAST")
  (viewManagers as MutableMap<String, com.facebook.react.uimanager.ViewManager<*, *>>)["MaiaAssessmentMediaPipelineView"] =
    pipeline.createViewManagers(context).single()
}
