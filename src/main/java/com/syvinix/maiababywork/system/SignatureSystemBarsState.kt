/*
 * Records whether the status and navigation bars are hidden, and which mechanism reported it, then
 * compares that against orientation. resolve prefers inset visibility on Android R and later and
 * returns null there when either visibility is unknown. Older versions read the deprecated view
 * and window flags instead.
 */
package com.syvinix.maiababywork.system

import android.os.Build
import android.view.View
import android.view.WindowManager

data class SignatureSystemBarsState(
  val statusBarHidden: Boolean,
  val navigationBarHidden: Boolean,
  val source: String,
) {
  /**
   * True only when both bars are hidden in landscape or both are shown in portrait, so a mixed
   * state never matches.
   */
  fun matches(landscape: Boolean): Boolean =
    statusBarHidden == landscape && navigationBarHidden == landscape

  companion object {
    fun resolve(
      sdkInt: Int,
      windowSystemUiVisibility: Int,
      windowFlags: Int,
      statusBarVisible: Boolean?,
      navigationBarVisible: Boolean?,
    ): SignatureSystemBarsState? {
      if (sdkInt >= Build.VERSION_CODES.R) {
        val status = statusBarVisible ?: return null
        val navigation = navigationBarVisible ?: return null
        return SignatureSystemBarsState(
          statusBarHidden = !status,
          navigationBarHidden = !navigation,
          source = "insets",
        )
      }

      // The status bar counts as hidden only when FLAG_FORCE_NOT_FULLSCREEN is clear and either
      // the view-level or the window-level fullscreen flag is set.
      @Suppress("DEPRECATION")
      val fullscreen = windowFlags and WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN == 0 &&
        (
          windowSystemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0 ||
            windowFlags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
          )
      @Suppress("DEPRECATION")
      val navigationHidden = windowSystemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0
      return SignatureSystemBarsState(
        statusBarHidden = fullscreen,
        navigationBarHidden = navigationHidden,
        source = "legacy-flags",
      )
    }
  }
}
