package com.syvinix.maiababywork.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.yalantis.ucrop.UCropActivity
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Runner host steps for the crop editor and test media files; true when [verb] is one of them.
 * - `image <file> <W>x<H>`: writes a W×H JPEG (a relative file goes under the app's files dir).
 * - `editor confirm|cancel`: presses Crop or Cancel on the editor the app opened, hands its result back.
 * - `wav <file> <ms>`: writes a 16 kHz mono 16-bit WAV holding a 440 Hz tone of that length.
 */
fun editorSteps(host: JsHost, verb: String, rest: String): Boolean =
  when (verb) {
    "image" -> {
      val (name, size) = rest.split(' ')
      val file = makeImage(appFile(host, name), size.substringBefore('x').toInt(), size.substringAfter('x').toInt())
      println("image ${file.path} ${file.length()} bytes"); true
    }
    "editor" -> { println("editor result ${finishEditor(host, rest == "confirm")}"); true }
    "wav" -> {
      val (name, ms) = rest.split(' ')
      val file = makeWav(appFile(host, name), ms.toInt() * 16)
      println("wav ${file.path} ${file.length()} bytes"); true
    }
    else -> false
  }

private fun appFile(host: JsHost, name: String) = File(name).let { if (it.isAbsolute) it else File(host.activity.get().filesDir, name) }

/** A W×H JPEG: a red field with a blue centre square, so a crop is visible. */
fun makeImage(file: File, width: Int, height: Int): File {
  val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
  Canvas(bitmap).apply {
    drawColor(Color.RED)
    val s = minOf(width, height) / 4f
    drawRect(width / 2f - s, height / 2f - s, width / 2f + s, height / 2f + s, Paint().apply { color = Color.BLUE })
  }
  file.parentFile?.mkdirs()
  file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
  return file
}

/** A 16 kHz mono 16-bit PCM WAV of [samples] samples of a 440 Hz tone. */
fun makeWav(file: File, samples: Int): File {
  val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
  b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
    .putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
    .put("data".toByteArray()).putInt(samples * 2)
  for (i in 0 until samples) b.putShort((12000 * sin(i * 2 * Math.PI * 440 / 16000)).toInt().toShort())
  file.parentFile?.mkdirs()
  file.writeBytes(b.array())
  return file
}

/**
 * Runs the editor the app launched for a result (Robolectric only records the launch): starts
 * UCropActivity with that Intent, presses Crop or Cancel and hands the result to the activity that
 * asked, or to the one [receiver] gives (an activity recreated while the editor was up). Returns the
 * result code.
 */
fun finishEditor(host: JsHost, confirm: Boolean, receiver: () -> Activity = { host.activity.get() }): Int {
  val main = host.activity.get()
  // The app opens the editor from a task it posts to the main thread.
  host.await(2_000) { shadowOf(main).peekNextStartedActivityForResult() != null }
  val request = shadowOf(main).nextStartedActivityForResult ?: error("no editor is open")
  val crop = Robolectric.buildActivity(UCropActivity::class.java, request.intent).setup().get()
  if (confirm) crop.confirm() else crop.cancel()
  val result = shadowOf(crop)
  shadowOf(receiver()).callOnActivityResult(request.requestCode, result.resultCode, result.resultIntent)
  host.idle()
  return result.resultCode
}
