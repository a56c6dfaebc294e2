package com.syvinix.maiababywork.host

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.view.Choreographer
import org.json.JSONArray
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.util.ReflectionHelpers

/** Runner host steps for system settings, Bluetooth, rotation, window focus; true when [verb] is one of them. */
fun systemSteps(host: JsHost, verb: String, rest: String): Boolean =
  when (verb) {
    // location on|off: the system location switch.
    "location" -> {
      val manager = host.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      shadowOf(manager).setLocationEnabled(rest == "on"); true
    }
    // bluetooth on|off|none: the adapter's state, or no adapter at all.
    "bluetooth" -> {
      ShadowBluetoothAdapter.setIsBluetoothSupported(rest != "none")
      BluetoothAdapter.getDefaultAdapter()?.let { shadowOf(it).setEnabled(rest == "on") }; true
    }
    // build-display <text>: Build.DISPLAY.
    "build-display" -> { ReflectionHelpers.setStaticField(Build::class.java, "DISPLAY", rest); true }
    // settings-screens none|general|all: which settings activities the device has.
    "settings-screens" -> {
      val app = shadowOf(host.activity.get().application)
      app.checkActivities(true)
      val pm = shadowOf(host.context.packageManager)
      val all = listOf(Settings.ACTION_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS,
        Settings.ACTION_WIFI_SETTINGS, "android.settings.BLUETOOTH_SETTINGS")
      for (action in all) {
        pm.removeResolveInfosForIntent(Intent(action), "com.android.settings")
        if (rest == "all" || (rest == "general" && action == Settings.ACTION_SETTINGS))
          pm.addResolveInfoForIntent(Intent(action), ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.android.settings"; name = action }
          })
      }
      true
    }
    // started: prints the activities started since the last look.
    "started" -> {
      val app = shadowOf(host.activity.get().application)
      while (true) {
        val intent = app.nextStartedActivity ?: break
        val newTask = intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0
        println("started ${intent.action} newTask=$newTask")
      }
      true
    }
    // rotate landscape|portrait: the device turns; the activity gets the new configuration.
    "rotate" -> {
      RuntimeEnvironment.setQualifiers(if (rest == "landscape") "+land" else "+port")
      host.activity.configurationChange()
      frames(host, 300); true
    }
    // focus on|off: the activity's window gains or loses focus.
    "focus" -> { frames(host, 50); host.activity.windowFocusChanged(rest == "on"); frames(host, 50); true }
    // frames <ms>: runs the main looper frame by frame for that long (see [frames]).
    "frames" -> { frames(host, rest.toLong()); true }
    // window: prints the requested orientation, configuration, decor size and window background.
    "window" -> {
      val activity = host.activity.get()
      val decor = activity.window.decorView
      val bg = (decor.background as? android.graphics.drawable.ColorDrawable)?.color
      println("window requested=${activity.requestedOrientation} config=${activity.resources.configuration.orientation} " +
        "decor=${decor.width}x${decor.height} focus=${activity.hasWindowFocus()} background=${bg?.let { "#%08X".format(it) }}")
      true
    }
    // signature-screen <orientation>: prepares a contract signature screen and waits on its token.
    "signature-screen" -> {
      val token = host.settle("MaiaSystemSettings", "prepareContractSignatureScreen").value as String
      println("signature-screen token=${token.length} chars")
      val wait = host.call("MaiaSystemSettings", "waitForContractSignatureScreenOrientation", JSONArray(listOf(token, rest))) as HostPromise
      frames(host, 8_000) { wait.settled != null }
      println("signature-screen wait ${wait.settled}")
      host.settle("MaiaSystemSettings", "finishContractSignatureScreen", JSONArray(listOf(token)))
      true
    }
    else -> false
  }

/**
 * Runs the main looper in 16 ms frames for up to [ms] or until [done]. A phone draws the window at
 * each frame; Robolectric's window has no valid surface, so its draw stops short, the decor view stays
 * invalidated and a later invalidate brings no frame: the host draws the dirty decor at each frame.
 */
fun frames(host: JsHost, ms: Long, done: () -> Boolean = { false }): Boolean {
  val decor = host.activity.get().window.decorView
  val draw = object : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
      if (decor.isDirty && decor.width > 0 && decor.height > 0)
        decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
      Choreographer.getInstance().postFrameCallback(this)
    }
  }
  Choreographer.getInstance().postFrameCallback(draw)
  try {
    repeat((ms / 16).toInt()) {
      if (done()) return true
      host.idle(16)
    }
    return done()
  } finally { Choreographer.getInstance().removeFrameCallback(draw) }
}
