/*
 * Font sizes are turned into pixels with a capped font scale, rounded up to whole pixels and
 * divided by density; line heights are divided by density without rounding.
 */
package com.syvinix.maiababywork.system

import com.facebook.react.uimanager.PixelUtil
import kotlin.math.ceil

object TypographyMetricConversions {
  fun fontSize(
    value: Float,
    density: Float,
    maximum: Float,
    toPixels: (Float, Float) -> Float = PixelUtil::toPixelFromSP,
  ): Double = ceil(toPixels(value, maximum).toDouble()) / density

  fun lineHeight(
    value: Float,
    density: Float,
    toPixels: (Float) -> Float = { PixelUtil.toPixelFromSP(it) },
  ): Double = (toPixels(value) / density).toDouble()
}
