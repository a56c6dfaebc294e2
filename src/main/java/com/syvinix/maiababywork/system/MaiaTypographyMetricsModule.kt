/*
 * Exposes a synchronous React Native bridge method that turns JavaScript font sizes and line
 * heights into density-independent values that follow the device font scale. Both arrays are
 * checked entry by entry and mapped through TypographyMetricConversions using the current display
 * density. The results come back together in one map under fontSizes and lineHeights, each in
 * input order.
 */
package com.syvinix.maiababywork.system

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.PixelUtil

class MaiaTypographyMetricsModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "MaiaTypographyMetrics"

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun resolveMetrics(
    fontSizes: ReadableArray,
    lineHeights: ReadableArray,
    maxFontSizeMultiplier: Double,
  ): WritableMap {
    val density = PixelUtil.getDisplayMetricDensity()
    // Fails fast when density is zero, negative or non-finite, because every converted value is
    // divided by it.
    check(density.isFinite() && density > 0f) { "Display metrics are not initialized" }
    val multiplier = maxFontSizeMultiplier.toFloat()
    val nextFontSizes: WritableArray = Arguments.createArray()
    val nextLineHeights: WritableArray = Arguments.createArray()

    // Any negative or non-finite entry throws and aborts the whole call, so no partial result is
    // returned.
    for (index in 0 until fontSizes.size()) {
      val fontSize = fontSizes.getDouble(index).toFloat()
      require(fontSize.isFinite() && fontSize >= 0f) { "Invalid font size" }
      nextFontSizes.pushDouble(TypographyMetricConversions.fontSize(fontSize, density, multiplier))
    }
    // Line heights get no multiplier, unlike font sizes, so they follow the plain font scale
    // without a cap.
    for (index in 0 until lineHeights.size()) {
      val lineHeight = lineHeights.getDouble(index).toFloat()
      require(lineHeight.isFinite() && lineHeight >= 0f) { "Invalid line height" }
      nextLineHeights.pushDouble(TypographyMetricConversions.lineHeight(lineHeight, density))
    }

    return Arguments.createMap().apply {
      putArray("fontSizes", nextFontSizes)
      putArray("lineHeights", nextLineHeights)
    }
  }
}
