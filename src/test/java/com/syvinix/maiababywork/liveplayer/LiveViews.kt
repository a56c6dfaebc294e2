package com.syvinix.maiababywork.liveplayer

import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView

/** The player inside a DeviceLivePlayer view, for the test and CameraSteps. */
object LiveViews {
  fun playerView(view: View): PlayerView? = ((view as? ViewGroup)?.getChildAt(0)) as? PlayerView

  /** What [view] plays: its player's state and playWhenReady, or none. */
  fun state(tag: Int, view: View?): String {
    val player = view?.let(::playerView)?.player ?: return "view $tag player none"
    val state = listOf("IDLE", "BUFFERING", "READY", "ENDED")[player.playbackState - 1]
    return "view $tag player $state playWhenReady=${player.playWhenReady} playing=${player.isPlaying}"
  }
}
