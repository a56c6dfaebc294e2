/*
 * Tests openImageEditor: each call opens the editor as an activity for result, and finishEditor
 * either confirms it or cancels it. edit() covers both outcomes. Some options reject before
 * anything launches, so it waits for either a settled promise or a started activity, and only
 * finishes the editor in the second case. The test runs a table of crops that succeed and then
 * each rejection code. It then checks a second open while the editor is up, an activity recreated
 * behind the editor, and a host with no activity. The host is built inside the test and shared
 * through the lateinit field.
 */
package com.syvinix.maiababywork.media

import android.graphics.BitmapFactory
import android.os.Bundle
import com.facebook.react.bridge.ReadableMap
import com.syvinix.maiababywork.MainActivity
import com.syvinix.maiababywork.host.HostPromise
import com.syvinix.maiababywork.host.JsHost
import com.syvinix.maiababywork.host.finishEditor
import com.syvinix.maiababywork.host.makeImage
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageEditorTest {
  private lateinit var host: JsHost

  private fun open(options: JSONObject) = host.call("MaiaImageEditor", "openImageEditor", JSONArray().put(options)) as HostPromise

  private fun edit(options: JSONObject, confirm: Boolean = true): HostPromise {
    val promise = open(options)
    // Both conditions are polled because invalid options reject with no activity ever being
    // started.
    host.await(2_000) { promise.settled != null || shadowOf(host.activity.get()).peekNextStartedActivityForResult() != null }
    // The editor is finished only when the promise is still open, so early rejections are not
    // followed by a stray result.
    if (promise.settled == null) finishEditor(host, confirm)
    check(host.await { promise.settled != null })
    return promise
  }

  @Test
  fun cropsToTheRatioAndRejectsEachFailure() {
    host = JsHost()
    val files = host.activity.get().filesDir
    val photo = makeImage(File(files, "photo.jpg"), 400, 300).path
    // The app's FileProvider shares app-ota/apk/; a photo there opens as a content:// URI.
    makeImage(File(files, "app-ota/apk/shared.jpg"), 500, 300)
    for ((options, size) in listOf(
      JSONObject().put("path", photo).put("aspectRatio", 1) to (300 to 300),
      JSONObject().put("path", "file://$photo").put("aspectRatio", 1.5) to (400 to 267),
      JSONObject().put("path", " $photo ").put("aspectRatio", 1).put("freeStyle", true) to (400 to 300),
      JSONObject().put("path", "content://${host.activity.get().packageName}.fileprovider/app_ota_apk/shared.jpg").put("aspectRatio", 1) to (300 to 300),
    )) {
      val result = edit(options).value as ReadableMap
      val out = File(result.getString("path")!!)
      // Every result is written into the maia-upload directory under filesDir.
      assertEquals(File(files, "maia-upload"), out.parentFile)
      assertEquals(size, result.getInt("width") to result.getInt("height"))
      val decoded = out.inputStream().use { BitmapFactory.decodeStream(it) }
      assertEquals(size, decoded.width to decoded.height)
      // The first two bytes 0xFF 0xD8 are the JPEG start-of-image marker, so the output is JPEG
      // whatever the input.
      assertEquals(listOf(0xFF, 0xD8), out.readBytes().take(2).map { it.toInt() and 0xFF })
    }
    assertEquals("cancelled", edit(JSONObject().put("path", photo), confirm = false).code)
    File(files, "notes.jpg").writeText("not an image")
    // A file that doesn't decode fails in the edit, a blank path fails validation, and an https
    // URL fails to open.
    assertEquals("edit_failed", edit(JSONObject().put("path", File(files, "notes.jpg").path)).code)
    assertEquals("invalid_path", edit(JSONObject().put("path", "  ")).code)
    assertEquals("open_failed", edit(JSONObject().put("path", "https://example.com/a.jpg")).code)
    // A second open while the editor is up is refused; the first still completes.
    val first = open(JSONObject().put("path", photo))
    val second = open(JSONObject().put("path", photo))
    // The second open settles on its own while the first editor is still showing.
    check(host.await { second.settled != null })
    assertEquals("editor_busy", second.code)
    finishEditor(host, false)
    assertEquals("cancelled", first.code)
    // The activity is recreated behind the editor: the editor's result still reaches the promise.
    val behind = open(JSONObject().put("path", photo).put("aspectRatio", 1))
    // This block runs while the editor is up. It saves and destroys the activity, then builds a
    // new one from that state and gives it to the host context as resumed.
    finishEditor(host, true) {
      val state = Bundle().also { host.activity.pause().saveInstanceState(it).stop().destroy() }
      Robolectric.buildActivity(MainActivity::class.java).setup(state).get().also { host.context.onHostResume(it) }
    }
    check(host.await { behind.settled != null })
    assertEquals(300, (behind.value as ReadableMap).getInt("height"))
    // With the host destroyed there is no activity to present the editor from.
    host.context.onHostDestroy()
    assertEquals("presentation_failed", edit(JSONObject().put("path", photo)).code)
  }
}
