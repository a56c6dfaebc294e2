// Stand-in for media3-exoplayer-rtsp's RtspMediaSource: that artifact is not served at any version,
// so this own small implementation (only the members DeviceLivePlayerView calls) plays the H.264
// video track of an RTSP stream, with RTP interleaved on the RTSP TCP connection, as a live
// MediaSource for ExoPlayer 1.8.0.
package androidx.media3.exoplayer.rtsp

import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaLibraryInfo
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.TransferListener
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleQueue
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.SinglePeriodTimeline
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import java.io.IOException
import javax.net.SocketFactory

/**
 * Plays an RTSP URI as a single live period. Its RtspMediaPeriod starts an RtspSession on a daemon
 * thread in prepare and feeds the session's H.264 formats and access units into one SampleQueue.
 * It reports itself prepared on the preparing thread's looper once the first format arrives.
 * Unlike media3's RtspMediaSource, it exposes only an H.264 video track and always carries RTP
 * interleaved on the RTSP TCP connection. It also publishes an unseekable timeline of unknown
 * duration, so seekToUs leaves the stream where it is.
 */
@UnstableApi
class RtspMediaSource private constructor(
  private val item: MediaItem,
  private val socketFactory: SocketFactory,
  private val timeoutMs: Long,
  private val userAgent: String,
) : BaseMediaSource() {

  class Factory {
    private var socketFactory: SocketFactory = SocketFactory.getDefault()
    private var timeoutMs = 8_000L
    private var userAgent = MediaLibraryInfo.VERSION_SLASHY

    fun setSocketFactory(socketFactory: SocketFactory): Factory = apply { this.socketFactory = socketFactory }
    /** RTP always goes interleaved on the RTSP TCP connection in this source, so there is nothing to switch. */
    @Suppress("UNUSED_PARAMETER")
    fun setForceUseRtpTcp(forceUseRtpTcp: Boolean): Factory = this

    fun setTimeoutMs(timeoutMs: Long): Factory = apply {
      // This check also rejects values above Int.MAX_VALUE, because createPeriod narrows the
      // timeout to an Int for the socket. Media3's factory only requires a positive value.
      require(timeoutMs in 1..Int.MAX_VALUE) { "timeoutMs must be positive" }
      this.timeoutMs = timeoutMs
    }

    fun setUserAgent(userAgent: String): Factory = apply { this.userAgent = userAgent }
    fun createMediaSource(mediaItem: MediaItem): RtspMediaSource {
      requireNotNull(mediaItem.localConfiguration) { "MediaItem has no uri" }
      return RtspMediaSource(mediaItem, socketFactory, timeoutMs, userAgent)
    }
  }

  override fun getMediaItem(): MediaItem = item
  override fun maybeThrowSourceInfoRefreshError() {}
  override fun releaseSourceInternal() {}
  override fun releasePeriod(mediaPeriod: MediaPeriod) = (mediaPeriod as RtspMediaPeriod).release()

  // Live, unseekable, unknown duration.
  override fun prepareSourceInternal(mediaTransferListener: TransferListener?) =
    refreshSourceInfo(SinglePeriodTimeline(C.TIME_UNSET, false, false, true, null, item))

  override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
    RtspMediaPeriod(item.localConfiguration!!.uri, socketFactory, timeoutMs.toInt(), userAgent, allocator)
}

/** The single period, and also its one SampleStream: H.264 access units queued by the session thread. */
@UnstableApi
internal class RtspMediaPeriod(uri: Uri, socketFactory: SocketFactory, timeoutMs: Int, userAgent: String, allocator: Allocator) :
  MediaPeriod, SampleStream {
  private val queue = SampleQueue.createWithoutDrm(allocator)
  private val session = RtspSession(uri, socketFactory, timeoutMs, userAgent, ::onFormat, ::onSample)
  private var handler: Handler? = null
  private var thread: Thread? = null
  private var callback: MediaPeriod.Callback? = null
  private var trackFormat: Format? = null
  @Volatile private var error: IOException? = null
  @Volatile private var released = false

  override fun prepare(callback: MediaPeriod.Callback, positionUs: Long) {
    this.callback = callback
    handler = Handler(Looper.myLooper()!!)
    thread = Thread({
      try {
        session.run()
      } catch (e: Throwable) {
        if (!released) error = IOException("RTSP session with ${session.url} failed: ${e.message ?: e.javaClass.simpleName}", e)
      }
    }, "RtspMediaPeriod").apply { isDaemon = true; start() }
  }

  // Session thread: a new SPS/PPS pair. The first one completes preparation on the playback thread.
  private fun onFormat(format: Format) {
    if (released) return
    queue.format(format)
    handler!!.post {
      if (!released && trackFormat == null) {
        trackFormat = format
        callback!!.onPrepared(this)
      }
    }
  }

  // Session thread: one Annex-B access unit.
  private fun onSample(data: ByteArray, timeUs: Long, keyFrame: Boolean) {
    if (released) return
    queue.sampleData(ParsableByteArray(data), data.size)
    queue.sampleMetadata(timeUs, if (keyFrame) C.BUFFER_FLAG_KEY_FRAME else 0, data.size, 0, null)
  }

  fun release() {
    released = true
    session.close()
    thread?.join(2_000)
    handler?.removeCallbacksAndMessages(null)
    queue.release()
  }

  override fun maybeThrowPrepareError() { error?.let { throw it } }
  override fun getTrackGroups() = TrackGroupArray(TrackGroup(trackFormat!!))

  override fun selectTracks(
    selections: Array<ExoTrackSelection?>, mayRetainStreamFlags: BooleanArray, streams: Array<SampleStream?>,
    streamResetFlags: BooleanArray, positionUs: Long,
  ): Long {
    for (i in selections.indices) {
      if (streams[i] != null && (selections[i] == null || !mayRetainStreamFlags[i])) streams[i] = null
      if (streams[i] == null && selections[i] != null) {
        streams[i] = this
        streamResetFlags[i] = true
      }
    }
    return positionUs
  }

  override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) = queue.discardTo(positionUs, toKeyframe, true)
  override fun readDiscontinuity() = C.TIME_UNSET
  override fun seekToUs(positionUs: Long) = positionUs // Live and unseekable.
  override fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters) = positionUs
  override fun getBufferedPositionUs() = queue.largestQueuedTimestampUs.coerceAtLeast(0L)
  override fun getNextLoadPositionUs() = bufferedPositionUs
  override fun continueLoading(loadingInfo: LoadingInfo) = false // The server pushes at its own pace.
  override fun isLoading() = !released && error == null
  override fun reevaluateBuffer(positionUs: Long) {}
  override fun isReady() = queue.isReady(false)
  override fun maybeThrowError() = error?.let { throw it } ?: queue.maybeThrowError()
  override fun readData(formatHolder: FormatHolder, buffer: DecoderInputBuffer, readFlags: Int) =
    queue.read(formatHolder, buffer, readFlags, false)

  override fun skipData(positionUs: Long): Int {
    val count = queue.getSkipCount(positionUs, false)
    queue.skip(count)
    return count
  }
}
