// Stand-in for uCrop's crop screen com.yalantis.ucrop.UCropActivity: the served uCrop 2.2.0 lacks
// the API MaiaImageEditorModule calls, so this own small Activity does the crop instead. It shows
// the centred crop (the requested ratio, or the whole image in free style / without a ratio) with
// "Cancel" and "Crop" buttons; confirm() and cancel() let a test or runner press them.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Decodes the input Uri and crops it once in onCreate to a centred rectangle of the requested
 * ratio. It then shows the result with Cancel and Crop buttons. Crop, or confirm(), encodes the
 * kept bitmap to the output Uri and returns RESULT_OK with its size. Cancel returns
 * RESULT_CANCELED, and any failure returns UCrop.RESULT_ERROR carrying the throwable. Unlike
 * uCrop's own crop screen, the user cannot move, zoom or rotate the crop area here.
 */
class UCropActivity : Activity() {
  private var cropped: Bitmap? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val extras = intent.extras ?: Bundle()
    try {
      @Suppress("DEPRECATION")
      val source = extras.getParcelable<Uri>(UCrop.EXTRA_INPUT_URI)
        ?: throw IllegalArgumentException("No source image Uri given")
      cropped = cropCentred(decode(source), ratioOf(extras))
    } catch (error: Throwable) {
      fail(error)
      return
    }
    setContentView(buildView(extras))
    @Suppress("DEPRECATION")
    window.decorView.systemUiVisibility =
      if (extras.getBoolean(UCrop.EXTRA_STATUS_BAR_LIGHT)) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0
  }

  /** Writes the cropped image to the destination Uri and finishes with RESULT_OK. */
  fun confirm() {
    if (isFinishing) return
    try {
      val extras = intent.extras ?: Bundle()
      @Suppress("DEPRECATION")
      val output = extras.getParcelable<Uri>(UCrop.EXTRA_OUTPUT_URI)
        ?: throw IllegalArgumentException("No destination Uri given")
      val bitmap = cropped ?: throw IllegalStateException("No image to crop")
      val format = Bitmap.CompressFormat.valueOf(extras.getString(UCrop.EXTRA_FORMAT) ?: "JPEG")
      val quality = extras.getInt(UCrop.EXTRA_QUALITY, 90).coerceIn(0, 100)
      openOutput(output).use {
        if (!bitmap.compress(format, quality, it)) throw IOException("Unable to encode the cropped image")
      }
      setResult(
        RESULT_OK,
        Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output)
          .putExtra(UCrop.EXTRA_WIDTH, bitmap.width)
          .putExtra(UCrop.EXTRA_HEIGHT, bitmap.height),
      )
      finish()
    } catch (error: Throwable) {
      fail(error)
    }
  }

  /** Leaves without writing anything: RESULT_CANCELED. */
  fun cancel() {
    if (isFinishing) return
    setResult(RESULT_CANCELED)
    finish()
  }

  private fun fail(error: Throwable) {
    setResult(UCrop.RESULT_ERROR, Intent().putExtra(UCrop.EXTRA_ERROR, error))
    finish()
  }

  private fun openInput(uri: Uri): InputStream =
    if (uri.scheme == null || uri.scheme == "file") FileInputStream(uri.path ?: throw FileNotFoundException("$uri"))
    else contentResolver.openInputStream(uri) ?: throw FileNotFoundException("Cannot open $uri")

  private fun openOutput(uri: Uri): OutputStream =
    if (uri.scheme == null || uri.scheme == "file") FileOutputStream(uri.path ?: throw FileNotFoundException("$uri"))
    else contentResolver.openOutputStream(uri) ?: throw FileNotFoundException("Cannot write $uri")

  /** Decodes at most MAX_SIDE pixels a side (power-of-two subsampling) and applies EXIF rotation. */
  private fun decode(uri: Uri): Bitmap {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    openInput(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Not a decodable image: $uri")
    var sample = 1
    while (max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    val bitmap = openInput(uri).use { BitmapFactory.decodeStream(it, null, options) }
      ?: throw IOException("Unable to decode image: $uri")
    val degrees = runCatching {
      when (openInput(uri).use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) }) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
      }
    }.getOrDefault(0)
    if (degrees == 0) return bitmap
    val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
  }

  /** Width/height ratio to crop to, or null to keep the whole image. */
  private fun ratioOf(extras: Bundle): Float? {
    // Free style keeps the whole image here, whereas in uCrop it lets the user drag the crop frame
    // to any shape.
    if (extras.getBoolean(UCrop.EXTRA_FREE_STYLE)) return null
    val x = extras.getFloat(UCrop.EXTRA_ASPECT_X)
    val y = extras.getFloat(UCrop.EXTRA_ASPECT_Y)
    if (x > 0f && y > 0f) return x / y
    val xs = extras.getFloatArray(UCrop.EXTRA_RATIO_XS) ?: return null
    val ys = extras.getFloatArray(UCrop.EXTRA_RATIO_YS) ?: return null
    val i = extras.getInt(UCrop.EXTRA_RATIO_SELECTED)
    return if (i in xs.indices && i in ys.indices && xs[i] > 0f && ys[i] > 0f) xs[i] / ys[i] else null
  }

  private fun cropCentred(source: Bitmap, ratio: Float?): Bitmap {
    if (ratio == null) return source
    val w = source.width
    val h = source.height
    val cw = if (w.toFloat() / h > ratio) (h * ratio).roundToInt().coerceIn(1, w) else w
    val ch = if (w.toFloat() / h > ratio) h else (w / ratio).roundToInt().coerceIn(1, h)
    return Bitmap.createBitmap(source, (w - cw) / 2, (h - ch) / 2, cw, ch)
  }

  private fun buildView(extras: Bundle): View {
    val barColor = extras.getInt(UCrop.EXTRA_TOOLBAR_COLOR, Color.BLACK)
    val widgetColor = extras.getInt(UCrop.EXTRA_TOOLBAR_WIDGET_COLOR, Color.WHITE)
    val activeColor = extras.getInt(UCrop.EXTRA_ACTIVE_COLOR, widgetColor)
    fun button(label: String, color: Int, action: () -> Unit) = Button(this).apply {
      text = label
      setTextColor(color)
      setBackgroundColor(barColor)
      setOnClickListener { action() }
    }
    val wrap = LinearLayout.LayoutParams.WRAP_CONTENT
    val match = LinearLayout.LayoutParams.MATCH_PARENT
    val bar = LinearLayout(this).apply {
      setBackgroundColor(barColor)
      addView(button("Cancel", widgetColor) { cancel() }, LinearLayout.LayoutParams(0, wrap, 1f))
      addView(button("Crop", activeColor) { confirm() }, LinearLayout.LayoutParams(0, wrap, 1f))
    }
    return LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(extras.getInt(UCrop.EXTRA_ROOT_COLOR, Color.BLACK))
      addView(ImageView(this@UCropActivity).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        contentDescription = "Crop preview"
        setImageBitmap(cropped)
      }, LinearLayout.LayoutParams(match, 0, 1f))
      addView(bar, LinearLayout.LayoutParams(match, wrap))
    }
  }

  private companion object {
    const val MAX_SIDE = 4096
  }
}
