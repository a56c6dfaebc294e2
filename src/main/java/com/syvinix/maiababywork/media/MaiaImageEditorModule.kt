/*
 * Opens a crop editor for one local image and reports the edited JPEG back to JavaScript through a
 * promise. A call checks the path, builds the crop options and an output file under the app's
 * files directory, and registers a one-off activity-result launcher on the current activity. The
 * editor's result comes back through handleEditorResult, which settles the promise with path,
 * width and height, or rejects it. The four nullable fields hold the one open session and are
 * wiped together by clearPending. onHostResume registers the session's key again when the activity
 * is recreated while the editor is open.
 */
package com.syvinix.maiababywork.media

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.model.AspectRatio
import java.io.File
import java.util.UUID

class MaiaImageEditorModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
  /**
   * A non-null value means a session is open and makes further calls fail with editor_busy until
   * clearPending runs.
   */
  private var pendingPromise: Promise? = null
  private var resultLauncher: ActivityResultLauncher<Intent>? = null
  /**
   * This key is kept so that a recreated activity can register the same key and get the pending
   * editor result.
   */
  private var launcherKey: String? = null
  /**
   * onHostResume compares this by identity to detect a new activity instance.
   */
  private var launcherActivity: ComponentActivity? = null

  init {
    // Without this listener, onHostResume would never run, and a result delivered to a recreated
    // activity would be lost.
    reactContext.addLifecycleEventListener(this)
  }

  override fun getName(): String = "MaiaImageEditor"

  @ReactMethod
  fun openImageEditor(options: ReadableMap, promise: Promise) {
    // A missing, null or whitespace-only path becomes empty and is rejected before any UI work.
    val sourcePath = options.getString("path")?.trim().orEmpty()
    if (sourcePath.isEmpty()) {
      promise.reject("invalid_path", "A valid local image path is required")
      return
    }

    // The busy check, the state writes and the launcher registration all run on the UI thread.
    UiThreadUtil.runOnUiThread {
      if (pendingPromise != null) {
        promise.reject("editor_busy", "An image editor is already open")
        return@runOnUiThread
      }

      val activity = reactApplicationContext.currentActivity as? ComponentActivity
      if (activity == null) {
        promise.reject("presentation_failed", "Image editor requires a foreground activity")
        return@runOnUiThread
      }

      try {
        val sourceUri = resolveInputUri(sourcePath)
        // If the directory is missing and mkdirs fails, the exception lands in the catch and
        // rejects with open_failed.
        val outputDirectory = File(reactApplicationContext.filesDir, "maia-upload")
        if (!outputDirectory.exists() && !outputDirectory.mkdirs()) {
          throw IllegalStateException("Unable to create image editor staging directory")
        }

        // A random name gives each edit its own file, so earlier outputs are never overwritten.
        val outputUri = Uri.fromFile(
          File(outputDirectory, "maia-image-editor-${UUID.randomUUID()}.jpg"),
        )
        val freeStyle = resolveFreeStyle(options)
        val aspectRatio = resolveAspectRatio(options)
        // Free-style takes precedence: freeStyle true with aspectRatio 1.5 leaves the crop
        // unlocked.
        val hasConcreteAspectRatio = !freeStyle && aspectRatio != null
        val uCropOptions = UCrop.Options().apply {
          setCompressionFormat(Bitmap.CompressFormat.JPEG)
          setCompressionQuality(92)
          setFreeStyleCropEnabled(freeStyle)
          setToolbarColor(TOOLBAR_COLOR)
          setToolbarWidgetColor(TOOLBAR_WIDGET_COLOR)
          setActiveControlsWidgetColor(ACTIVE_CONTROL_COLOR)
          setRootViewBackgroundColor(Color.BLACK)
          setStatusBarLight(false)
          // The ratio is given as value:1, so 0.75 becomes 0.75:1, offered as the only preset.
          if (hasConcreteAspectRatio) {
            setAspectRatioOptions(
              0,
              AspectRatio(null, aspectRatio!!, 1f),
            )
          }
        }

        val cropBuilder = UCrop.of(sourceUri, outputUri).withOptions(uCropOptions).apply {
          if (hasConcreteAspectRatio) {
            // This also sets the builder's ratio so the crop frame starts locked to it.
            withAspectRatio(aspectRatio!!, 1f)
          }
        }
        val key = "maia-image-editor-${UUID.randomUUID()}"
        val launcher =
          activity.activityResultRegistry.register(
            key,
            ActivityResultContracts.StartActivityForResult(),
          ) { activityResult ->
            handleEditorResult(activityResult.resultCode, activityResult.data)
          }
        // These fields are set before launch so the callback can find the promise. If launch
        // throws, the catch clears them again.
        resultLauncher = launcher
        pendingPromise = promise
        launcherKey = key
        launcherActivity = activity
        val editorIntent = cropBuilder.getIntent(activity).apply {
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        launcher.launch(editorIntent)
      } catch (error: Throwable) {
        // This unregisters the launcher if it was stored, and it leaves nothing behind when the
        // failure came before registration.
        clearPending()
        promise.reject("open_failed", error.message, error)
      }
    }
  }

  override fun onHostResume() {
    // A recreated activity keeps the editor's result under the launcher's key until that key is
    // registered on its own registry, which then hands the result over at once.
    val activity = reactApplicationContext.currentActivity as? ComponentActivity ?: return
    val key = launcherKey ?: return
    // The same instance already holds this key's registration, so registering again is not needed.
    if (activity === launcherActivity) return
    launcherActivity = activity
    val launcher =
      activity.activityResultRegistry.register(key, ActivityResultContracts.StartActivityForResult()) {
        handleEditorResult(it.resultCode, it.data)
      }
    // If the promise was already settled, the new registration serves no purpose and is dropped at
    // once.
    if (pendingPromise == null) launcher.unregister() else resultLauncher = launcher
  }

  override fun onHostPause() {}

  override fun onHostDestroy() {}

  private fun handleEditorResult(resultCode: Int, data: Intent?) {
    // A result arriving after the session was cleared is ignored, so a promise is never settled
    // twice by this code.
    val promise = pendingPromise ?: return
    try {
      when {
        resultCode == Activity.RESULT_OK && data != null -> {
          val outputUri = UCrop.getOutput(data)
            ?: throw IllegalStateException("uCrop did not return an output image")
          val width = UCrop.getOutputImageWidth(data)
          val height = UCrop.getOutputImageHeight(data)
          // A zero or negative size turns into an edit_failed rejection through the catch below.
          if (width <= 0 || height <= 0) {
            throw IllegalStateException("uCrop returned invalid output dimensions")
          }

          // The output URI was built with Uri.fromFile, so its path is the absolute file path
          // handed to JavaScript.
          val outputPath = outputUri.path
            ?: throw IllegalStateException("uCrop returned an invalid output path")
          promise.resolve(
            Arguments.createMap().apply {
              putString("path", outputPath)
              putInt("width", width)
              putInt("height", height)
            },
          )
        }
        // All other codes, including RESULT_OK with no data, fall to the cancelled branch.
        resultCode == UCrop.RESULT_ERROR -> {
          val error = data?.let { UCrop.getError(it) }
          promise.reject("edit_failed", error?.message ?: "Unable to edit image", error)
        }
        else -> promise.reject("cancelled", "Image editing was cancelled")
      }
    } catch (error: Throwable) {
      // Exceptions thrown from the success branch end up here as edit_failed with their message.
      promise.reject("edit_failed", error.message, error)
    } finally {
      // The session is always cleared, so another editor can open after success, error or
      // cancellation.
      clearPending()
    }
  }

  private fun clearPending() {
    resultLauncher?.unregister()
    resultLauncher = null
    pendingPromise = null
    launcherKey = null
    launcherActivity = null
  }

  private fun resolveInputUri(path: String): Uri {
    val parsedUri = Uri.parse(path)
    return when {
      // A bare path such as /data/x/a.jpg becomes a file URI. Any other scheme, for example http,
      // is rejected.
      parsedUri.scheme.isNullOrEmpty() -> Uri.fromFile(File(path))
      parsedUri.scheme == "file" || parsedUri.scheme == "content" -> parsedUri
      else -> throw IllegalArgumentException("Only absolute paths, file:// URIs, and content:// URIs are supported")
    }
  }

  private fun resolveAspectRatio(options: ReadableMap): Float? {
    if (!options.hasKey("aspectRatio") || options.isNull("aspectRatio")) {
      return null
    }

    val aspectRatio = options.getDouble("aspectRatio")
    // NaN, infinity, zero and negative values all fall back to null, which means no fixed ratio.
    if (!aspectRatio.isFinite() || aspectRatio <= 0.0) {
      return null
    }

    return aspectRatio.toFloat()
  }

  private fun resolveFreeStyle(options: ReadableMap): Boolean {
    // A missing or null key counts as false.
    return options.hasKey("freeStyle") &&
      !options.isNull("freeStyle") &&
      options.getBoolean("freeStyle")
  }

  private companion object {
    const val TOOLBAR_COLOR = Color.BLACK
    const val TOOLBAR_WIDGET_COLOR = Color.WHITE
    val ACTIVE_CONTROL_COLOR = Color.parseColor("#FFE834")
  }
}
