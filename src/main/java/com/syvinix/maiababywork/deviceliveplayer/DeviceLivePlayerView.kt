/*
 * Plays a low-latency RTSP live video stream inside a React Native view and reports the first
 * rendered frame and any failure to JS as events. Each new non-blank source discards the current
 * ExoPlayer and builds a fresh one. Its RTSP sockets come from the network that ApNetworkResolver
 * returns, and if none is returned it emits an error and plays nothing. The paused flag outlives
 * individual players, so a new player starts in the last requested state.
 */
package com.syvinix.maiababywork.deviceliveplayer

import android.util.Log
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.syvinix.maiababywork.wifi.ApNetworkResolver

@OptIn(UnstableApi::class)
class DeviceLivePlayerView(
  private val themedContext: ThemedReactContext,
) : FrameLayout(themedContext) {

  companion object {
    private const val TAG = "DeviceLivePlayer"
    const val EVENT_READY = "onReady"
    const val EVENT_ERROR = "onError"
    /**
     * Buffer sizes in ms for createLiveLoadControl: playback starts once 50 ms is buffered (150 ms
     * after a stall), and loading stops at 400 ms.
     */
    private const val LIVE_MIN_BUFFER_MS = 150
    private const val LIVE_MAX_BUFFER_MS = 400
    private const val LIVE_BUFFER_FOR_PLAYBACK_MS = 50
    private const val LIVE_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 150
    /**
     * Target and minimum offset are both zero, so the player aims for the live edge and tolerates
     * at most 800 ms behind it.
     */
    private const val LIVE_TARGET_OFFSET_MS = 0L
    private const val LIVE_MAX_OFFSET_MS = 800L

    /**
     * Time thresholds take precedence over byte-size thresholds, and no back buffer is kept, so
     * only the few hundred ms above are held.
     */
    private fun createLiveLoadControl(): LoadControl =
      DefaultLoadControl.Builder()
        .setBufferDurationsMs(
          LIVE_MIN_BUFFER_MS,
          LIVE_MAX_BUFFER_MS,
          LIVE_BUFFER_FOR_PLAYBACK_MS,
          LIVE_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS,
        )
        .setPrioritizeTimeOverSizeThresholds(true)
        .setBackBuffer(0, false)
        .build()
  }

  private val playerView =
    PlayerView(themedContext).apply {
      // No on-screen controls; ZOOM fills the view and crops the video to keep its aspect ratio.
      useController = false
      resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
      layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

  private var player: ExoPlayer? = null
  private var currentUri: String? = null
  private var paused = false
  /**
   * Makes EVENT_READY fire at most once per started source; it is reset on every new source and
   * release.
   */
  private var readyEmitted = false
  private var playbackStartedAtMs = 0L

  init {
    addView(playerView)
  }

  fun setSourceUri(uri: String?) {
    // Null or whitespace is ignored and the current stream keeps playing; the same URI again is a
    // no-op, so re-sent props do not restart playback.
    val normalized = uri?.trim().orEmpty()
    if (normalized.isEmpty()) return
    if (normalized == currentUri) return
    currentUri = normalized
    readyEmitted = false
    startPlayback(normalized)
  }

  fun setPaused(value: Boolean) {
    paused = value
    // Stored even without a player so that the next startPlayback honours it.
    player?.playWhenReady = !value
  }

  /**
   * Also clears currentUri, so setting the same URI afterwards starts playback again.
   */
  fun releasePlayer() {
    playerView.player = null
    player?.release()
    player = null
    currentUri = null
    readyEmitted = false
  }

  override fun onDetachedFromWindow() {
    releasePlayer()
    super.onDetachedFromWindow()
  }

  private fun startPlayback(uri: String) {
    releasePlayerInternal()

    val apNetwork = ApNetworkResolver.resolve(themedContext)
    // Nothing plays without that network; currentUri already holds this URI, so only a different
    // URI retries.
    if (apNetwork == null) {
      Log.e(TAG, "apNetwork unavailable, refuse RTSP (fail-closed)")
      val err = com.facebook.react.bridge.Arguments.createMap().apply {
        putString("message", "AP_NETWORK_UNAVAILABLE")
        putBoolean("apBound", false)
      }
      emit(EVENT_ERROR, err)
      return
    }

    val rtspSocketFactory = apNetwork.socketFactory
    val liveConfig =
      MediaItem.LiveConfiguration.Builder()
        .setTargetOffsetMs(LIVE_TARGET_OFFSET_MS)
        .setMinOffsetMs(LIVE_TARGET_OFFSET_MS)
        .setMaxOffsetMs(LIVE_MAX_OFFSET_MS)
        .build()

    val mediaItem =
      MediaItem.Builder()
        .setUri(uri)
        .setLiveConfiguration(liveConfig)
        .build()

    val mediaSource =
      RtspMediaSource.Factory()
        .setSocketFactory(rtspSocketFactory)
        .setForceUseRtpTcp(true)
        .setTimeoutMs(15_000L)
        .setUserAgent("MaiaBabyWork")
        .createMediaSource(mediaItem)

    playbackStartedAtMs = System.currentTimeMillis()

    val newPlayer =
      ExoPlayer.Builder(themedContext)
        .setLoadControl(createLiveLoadControl())
        .build()
        .apply {
          pauseAtEndOfMediaItems = false
          // Audio tracks are disabled, so only video is selected.
          trackSelectionParameters =
            trackSelectionParameters
              .buildUpon()
              .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
              .build()
          addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() {
              // Ready is tied to the first rendered frame rather than STATE_READY, which only logs
              // timing.
              emitReadyIfNeeded(uri)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
              if (playbackState == Player.STATE_READY) {
                val elapsedMs = System.currentTimeMillis() - playbackStartedAtMs
                Log.d(
                  TAG,
                  "player state ready in ${elapsedMs}ms; waiting for rendered first frame",
                )
              }
            }

            override fun onPlayerError(error: PlaybackException) {
              // Joins each throwable's message down the cause chain, e.g. "A -> B"; a null message
              // becomes an empty segment.
              val causeChain =
                generateSequence<Throwable>(error) { it.cause }
                  .joinToString(" -> ") { it.message.orEmpty() }
              Log.e(
                TAG,
                "RTSP playback error code=${error.errorCode} transport=tcp apBound=true cause=$causeChain",
                error,
              )
              val err = com.facebook.react.bridge.Arguments.createMap().apply {
                putString("message", error.message ?: "RTSP playback error")
                putInt("errorCode", error.errorCode)
                // Blank only for a single throwable with no message; that case is sent as null.
                putString("cause", causeChain.ifBlank { null })
                putBoolean("apBound", true)
              }
              emit(EVENT_ERROR, err)
            }
          })
          setMediaSource(mediaSource)
          prepare()
          // Uses the last paused value, so a stream started while paused stays paused.
          playWhenReady = !paused
        }

    player = newPlayer
    playerView.player = newPlayer
    Log.d(TAG, "start RTSP uri=$uri apBound=true transport=tcp")
  }

  private fun emitReadyIfNeeded(uri: String) {
    if (readyEmitted) return
    readyEmitted = true
    val elapsedMs = System.currentTimeMillis() - playbackStartedAtMs
    Log.i(TAG, "first frame ready in ${elapsedMs}ms uri=$uri transport=tcp apBound=true")
    emit(EVENT_READY, com.facebook.react.bridge.Arguments.createMap())
  }

  /**
   * Unlike releasePlayer, leaves currentUri alone, because setSourceUri has already stored the new
   * source.
   */
  private fun releasePlayerInternal() {
    playerView.player = null
    player?.release()
    player = null
    readyEmitted = false
  }

  private fun emit(eventName: String, params: WritableMap) {
    // Addressed by this view's id under the event names the manager exports.
    themedContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(id, eventName, params)
  }
}
