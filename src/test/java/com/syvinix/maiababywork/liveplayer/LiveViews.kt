package com.syvinix.maiababywork.liveplayer

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.syvinix.maiababywork.host.JsHost
import com.syvinix.maiababywork.host.fromJson
import org.json.JSONObject

/** Views mounted as the runner's `view` step does (made, attached, props set), for the test and CameraSteps. */
object LiveViews {
  private val views = mutableMapOf<Int, Pair<ViewManager<View, *>, View>>()

  /** Sets [json] props on view [tag], first making [manager]'s view and attaching it. */
  @Suppress("UNCHECKED_CAST")
  fun props(host: JsHost, tag: Int, json: String, manager: String = "DeviceLivePlayer"): View {
    val (vm, view) = views.getOrPut(tag) {
      val vm = host.viewManagers.getValue(manager) as ViewManager<View, *>
      val view = vm.createView(tag, ThemedReactContext(host.context, host.activity.get(), null, -1), null, null, null)
      host.activity.get().findViewById<ViewGroup>(android.R.id.content)
        .addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
      vm to view
    }
    vm.updateProperties(view, ReactStylesDiffMap(fromJson(JSONObject(json)) as JavaOnlyMap))
    return view
  }

  /** Removes view [tag] from the window and drops it, as React does; tells whether its player went. */
  fun drop(tag: Int): String {
    val (vm, view) = views.remove(tag) ?: return "view $tag none"
    (view.parent as ViewGroup).removeView(view)
    vm.onDropViewInstance(view)
    return "view $tag dropped, player " + if (playerView(view)?.player == null) "released" else "kept"
  }

  /** What view [tag] plays: its player's state and playWhenReady, or none. */
  fun state(tag: Int): String {
    val view = views[tag]?.second ?: return "view $tag none"
    val player = playerView(view)?.player ?: return "view $tag player none"
    val state = listOf("IDLE", "BUFFERING", "READY", "ENDED")[player.playbackState - 1]
    return "view $tag player $state playWhenReady=${player.playWhenReady} playing=${player.isPlaying}"
  }

  fun playerView(view: View): PlayerView? = ((view as? ViewGroup)?.getChildAt(0)) as? PlayerView

}
