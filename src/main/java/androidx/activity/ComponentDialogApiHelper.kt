/*
 * Each function either builds one platform object by handing its arguments straight to that
 * class's constructor, casts a value to a back callback, reads a dialog's back dispatcher, or
 * writes one field on an object the caller owns. No state is kept between calls, so they may be
 * called in any order, and @JvmStatic lets Java callers reach them as static methods.
 */
package androidx.activity

import android.app.Notification
import android.app.job.JobWorkItem
import android.app.slice.Slice
import android.app.slice.SliceSpec
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.media.session.MediaSession
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

// Out-of-line wrappers around platform APIs from newer API levels.
object ComponentDialogApiHelper {
  // Empty placeholders with no work to do.
  @JvmStatic
  fun doNothing() {}

  @JvmStatic
  fun noOp() {}

  @JvmStatic
  fun newProgressStyle(): Notification.ProgressStyle {
    return Notification.ProgressStyle()
  }

  @JvmStatic
  fun newJobWorkItem(intent: Intent): JobWorkItem {
    return JobWorkItem(intent)
  }

  @JvmStatic
  fun copySliceBuilder(builder: Slice.Builder): Slice.Builder {
    return Slice.Builder(builder)
  }

  @JvmStatic
  fun newSliceBuilderFromUri(uri: Uri, spec: SliceSpec): Slice.Builder {
    return Slice.Builder(uri, spec)
  }

  @JvmStatic
  fun newSliceSpec(type: String, revision: Int): SliceSpec {
    return SliceSpec(type, revision)
  }

  @JvmStatic
  fun newShortcutInfoBuilder(context: Context, id: String): ShortcutInfo.Builder {
    return ShortcutInfo.Builder(context, id)
  }

  @JvmStatic
  fun newMediaSession(context: Context, tag: String, sessionInfo: Bundle): MediaSession {
    return MediaSession(context, tag, sessionInfo)
  }

  @JvmStatic
  fun newUninitializedPropertyMapException(): InspectionCompanion.UninitializedPropertyMapException {
    return InspectionCompanion.UninitializedPropertyMapException()
  }

  @JvmStatic
  fun asOnBackInvokedCallback(any: Any): OnBackInvokedCallback {
    // The cast is checked only at runtime: an argument that is not an OnBackInvokedCallback throws
    // ClassCastException instead of yielding null.
    return any as OnBackInvokedCallback
  }

  @JvmStatic
  fun getBackInvokedDispatcher(componentDialog: ComponentDialog): OnBackInvokedDispatcher {
    // The property is read on every call and nothing is cached here, so each call returns whatever
    // the dialog exposes at that moment.
    return componentDialog.onBackInvokedDispatcher
  }

  @JvmStatic
  fun setColorMode(configuration: Configuration, colorMode: Int) {
    // Mutates the given Configuration in place with no range check, so the caller sees the new
    // value through its own reference.
    configuration.colorMode = colorMode
  }

  @JvmStatic
  fun setLayoutInDisplayCutoutMode(
    layoutParams: WindowManager.LayoutParams,
    layoutInDisplayCutoutMode: Int,
  ) {
    // As with setColorMode, the mode is stored unchecked on the caller's params object and nothing
    // is returned.
    layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
  }
}
