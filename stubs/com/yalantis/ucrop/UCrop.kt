// Stand-in for uCrop's com.yalantis.ucrop.UCrop builder: the served uCrop 2.2.0 lacks the API
// MaiaImageEditorModule calls, so this own small implementation (members the module uses only)
// builds the Intent for UCropActivity and reads its result.
package com.yalantis.ucrop

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import com.yalantis.ucrop.model.AspectRatio

/**
 * Builds an Intent for UCropActivity: of() puts the source and destination URIs into one Bundle,
 * withAspectRatio and withOptions add their extras to it, and getIntent hands them all over; the
 * companion's getters read the cropped result back from the returned Intent.
 */
class UCrop private constructor(source: Uri, destination: Uri) {
  private val extras = Bundle().apply {
    putParcelable(EXTRA_INPUT_URI, source)
    putParcelable(EXTRA_OUTPUT_URI, destination)
  }

  fun withAspectRatio(x: Float, y: Float): UCrop = apply {
    extras.putFloat(EXTRA_ASPECT_X, x)
    extras.putFloat(EXTRA_ASPECT_Y, y)
  }

  fun withOptions(options: Options): UCrop = apply { extras.putAll(options.bundle) }

  fun getIntent(context: Context): Intent = Intent(context, UCropActivity::class.java).putExtras(extras)

  /** Editor settings, carried to UCropActivity as Intent extras. */
  class Options {
    internal val bundle = Bundle()
    fun setCompressionFormat(format: Bitmap.CompressFormat) = bundle.putString(EXTRA_FORMAT, format.name)
    fun setCompressionQuality(quality: Int) = bundle.putInt(EXTRA_QUALITY, quality)
    fun setFreeStyleCropEnabled(enabled: Boolean) = bundle.putBoolean(EXTRA_FREE_STYLE, enabled)
    fun setToolbarColor(color: Int) = bundle.putInt(EXTRA_TOOLBAR_COLOR, color)
    fun setToolbarWidgetColor(color: Int) = bundle.putInt(EXTRA_TOOLBAR_WIDGET_COLOR, color)
    fun setActiveControlsWidgetColor(color: Int) = bundle.putInt(EXTRA_ACTIVE_COLOR, color)
    fun setRootViewBackgroundColor(color: Int) = bundle.putInt(EXTRA_ROOT_COLOR, color)
    fun setStatusBarLight(light: Boolean) = bundle.putBoolean(EXTRA_STATUS_BAR_LIGHT, light)

    /** The ratios offered; the one at [selectedByDefault] is applied. */
    fun setAspectRatioOptions(selectedByDefault: Int, vararg ratios: AspectRatio) {
      require(selectedByDefault in ratios.indices) { "Index $selectedByDefault out of ${ratios.size} ratios" }
      bundle.putInt(EXTRA_RATIO_SELECTED, selectedByDefault)
      bundle.putFloatArray(EXTRA_RATIO_XS, FloatArray(ratios.size) { ratios[it].aspectRatioX })
      bundle.putFloatArray(EXTRA_RATIO_YS, FloatArray(ratios.size) { ratios[it].aspectRatioY })
    }
  }

  companion object {
    const val RESULT_ERROR = 96
    private const val P = "com.yalantis.ucrop."
    internal const val EXTRA_INPUT_URI = P + "InputUri"
    internal const val EXTRA_OUTPUT_URI = P + "OutputUri"
    internal const val EXTRA_WIDTH = P + "ImageWidth"
    internal const val EXTRA_HEIGHT = P + "ImageHeight"
    internal const val EXTRA_ERROR = P + "Error"
    internal const val EXTRA_ASPECT_X = P + "AspectRatioX"
    internal const val EXTRA_ASPECT_Y = P + "AspectRatioY"
    internal const val EXTRA_FORMAT = P + "CompressionFormat"
    internal const val EXTRA_QUALITY = P + "CompressionQuality"
    internal const val EXTRA_FREE_STYLE = P + "FreeStyleCrop"
    internal const val EXTRA_TOOLBAR_COLOR = P + "ToolbarColor"
    internal const val EXTRA_TOOLBAR_WIDGET_COLOR = P + "ToolbarWidgetColor"
    internal const val EXTRA_ACTIVE_COLOR = P + "ActiveControlsColor"
    internal const val EXTRA_ROOT_COLOR = P + "RootBackgroundColor"
    internal const val EXTRA_STATUS_BAR_LIGHT = P + "StatusBarLight"
    internal const val EXTRA_RATIO_SELECTED = P + "AspectRatioSelected"
    internal const val EXTRA_RATIO_XS = P + "AspectRatioXs"
    internal const val EXTRA_RATIO_YS = P + "AspectRatioYs"

    @JvmStatic fun of(source: Uri, destination: Uri): UCrop = UCrop(source, destination)

    @Suppress("DEPRECATION")
    @JvmStatic fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT_URI)

    @JvmStatic fun getOutputImageWidth(intent: Intent): Int = intent.getIntExtra(EXTRA_WIDTH, -1)

    @JvmStatic fun getOutputImageHeight(intent: Intent): Int = intent.getIntExtra(EXTRA_HEIGHT, -1)

    /**
     * A non-Throwable under the error key gives null here, unlike uCrop, whose cast throws
     * ClassCastException.
     */
    @Suppress("DEPRECATION")
    @JvmStatic fun getError(intent: Intent): Throwable? = intent.getSerializableExtra(EXTRA_ERROR) as? Throwable
  }
}
