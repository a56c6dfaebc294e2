/*
 * Streams H.264 video and audio from a device over RTSP, on a socket opened through the device
 * access-point network, and relays decoded media and issues to mediaCallbacks. start launches a
 * handshake thread that connects, starts a reader thread feeding bytes into core, then runs
 * OPTIONS, DESCRIBE, two SETUPs and PLAY in sequence. Responses that core hands back through
 * onRtspResponse land in a queue, and each exchange waits on that queue for its reply. After PLAY,
 * a scheduler sends RTCP receiver reports and OPTIONS keepalives. Every thread ends through fail
 * or release, which share the running flag and the write lock.
 */
package com.syvinix.maiababywork.assessment.rtsp

import android.content.Context
import com.syvinix.maiababywork.wifi.ApNetworkResolver
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs RTSP over one TCP socket with interleaved RTP and RTCP. The handshake runs on its own
 * thread, socket reads on another, and keepalive on a scheduler. onFailure fires at most once a
 * start, and never after release.
 */
internal class AssessmentRtspTcpClient(
    private val context: Context,
    private val mediaCallbacks: AssessmentRtspCoreCallbacks,
    private val onParameterSets: (sps: ByteArray?, pps: ByteArray?) -> Unit,
    private val onPlaying: () -> Unit,
    private val onFailure: (code: String, message: String) -> Unit,
) : AssessmentRtspCoreCallbacks {
    private val random = SecureRandom()
    private val cname = "maia-android-${Integer.toUnsignedString(random.nextInt(), 16)}"
    /**
     * SSRCs are masked to unsigned 32-bit values, so nextInt() of -1 becomes 4294967295 rather
     * than a negative long.
     */
    private val videoRtcpReceiver = AssessmentRtcpReceiver(random.nextInt().toLong() and 0xffff_ffffL, cname)
    private val audioRtcpReceiver = AssessmentRtcpReceiver(random.nextInt().toLong() and 0xffff_ffffL, cname)
    /**
     * Set true once by start; fail uses getAndSet on it so only the first failure reaches
     * onFailure.
     */
    private val running = AtomicBoolean(false)
    /**
     * Replies are matched by arrival order, since only one exchange waits at a time per caller and
     * each reply is checked against the CSeq just sent.
     */
    private val responses = LinkedBlockingQueue<RtspCoreResponse>()
    /**
     * Lock for every socket write and for cSeq, so handshake, keepalive and RTCP writes never
     * interleave on the stream.
     */
    private val writes = Any()
    private val core: AssessmentRtspCoreBridge = AssessmentRtspCoreBridge(this)
    private val keepalive = Executors.newSingleThreadScheduledExecutor { command ->
        Thread(command, "AssessmentRtspKeepalive")
    }
    private val socketLease = AssessmentRtspSocketLease()

    @Volatile private var output: BufferedOutputStream? = null
    @Volatile private var handshakeThread: Thread? = null
    @Volatile private var cSeq = 0
    @Volatile private var session = ""
    @Volatile private var aggregateUrl = ""
    /**
     * Stay -1 until both SETUP replies are parsed, which holds receiver reports back until then.
     */
    @Volatile private var videoRtcpChannel = -1
    @Volatile private var audioRtcpChannel = -1

    fun start(url: String) {
        check(running.compareAndSet(false, true)) { "RTSP client is already running" }
        val thread = Thread({
            try {
                connectAndPlay(url)
            } finally {
                // Clears the field only if it still points at this thread, so a later start's
                // thread is not forgotten.
                if (handshakeThread === Thread.currentThread()) {
                    handshakeThread = null
                }
            }
        }, "AssessmentRtspTcp")
        // Stored before the thread starts so a release that arrives at once can still interrupt
        // it.
        handshakeThread = thread
        thread.start()
    }

    private fun connectAndPlay(url: String) {
        try {
            val endpoint = AssessmentRtspProtocol.endpoint(url)
            val network = checkNotNull(ApNetworkResolver.resolve(context)) {
                "device AP network is unavailable"
            }
            val socket = network.socketFactory.createSocket()
            // The lease refuses the socket once it has been closed, so a release during setup, or a
            // start after an earlier attempt failed, ends the handshake here.
            check(socketLease.register(socket)) { "RTSP client was released" }
            checkRunning()
            val address = network.getAllByName(endpoint.host).firstOrNull()
                ?: error("RTSP host could not be resolved on device network")
            checkRunning()
            socket.connect(InetSocketAddress(address, endpoint.port), CONNECT_TIMEOUT_MS)
            checkRunning()
            // A zero timeout makes reads block indefinitely, so the read loop ends only on end of
            // stream, an error, or the running flag.
            socket.soTimeout = 0
            socket.tcpNoDelay = true
            synchronized(writes) {
                // Checked inside the lock so output is not published after release has cleared it.
                checkRunning()
                output = BufferedOutputStream(socket.getOutputStream())
            }

            val input = BufferedInputStream(socket.getInputStream())
            // Started before the first request, because replies only reach the queue once core has
            // parsed the incoming bytes.
            Thread({
                val buffer = ByteArray(32_768)
                try {
                    while (running.get()) {
                        val read = input.read(buffer)
                        // A read of -1 means the device closed the socket; it is turned into an
                        // error so fail reports RTSP_READ_FAILED.
                        if (read < 0) error("RTSP socket closed by device")
                        if (read > 0) core.push(buffer, read)
                    }
                } catch (error: Throwable) {
                    fail("RTSP_READ_FAILED", error.nonemptyMessage("RTSP read failed"))
                }
            }, "AssessmentRtspRead").start()

            exchange(method = "OPTIONS", url = url)
            val description = exchange(method = "DESCRIBE", url = url, headers = mapOf("Accept" to "application/sdp"))
            // Content-Base is preferred over Content-Location, and the request URL is the last
            // fallback for resolving relative control URLs.
            val sdp = AssessmentRtspProtocol.parseSdp(
                description.body,
                description.headers["content-base"] ?: description.headers["content-location"],
                url,
            )
            aggregateUrl = sdp.aggregateUrl
            checkRunning()
            // Called before SETUP; either parameter set may be null if the SDP carried none.
            onParameterSets(sdp.sps, sdp.pps)

            val videoSetup = exchange(
                method = "SETUP",
                url = sdp.videoSetupUrl,
                headers = mapOf("Transport" to AssessmentRtspProtocol.transportHeader(0)),
            )
            val videoChannels = AssessmentRtspProtocol.parseInterleavedChannels(videoSetup.headers["transport"])
            session = AssessmentRtspProtocol.parseSession(videoSetup.headers["session"])

            val audioSetup = exchange(
                method = "SETUP",
                url = sdp.audioSetupUrl,
                session = session,
                headers = mapOf("Transport" to AssessmentRtspProtocol.transportHeader(2)),
            )
            val audioChannels = AssessmentRtspProtocol.parseInterleavedChannels(audioSetup.headers["transport"])
            require(AssessmentRtspProtocol.parseSession(audioSetup.headers["session"]) == session) {
                "RTSP audio SETUP returned a different Session"
            }
            // For example video 0/1 and audio 1/2 share channel 1 and are rejected, since packets
            // could not be routed to one stream.
            require(setOf(videoChannels.rtp, videoChannels.rtcp).intersect(setOf(audioChannels.rtp, audioChannels.rtcp)).isEmpty()) {
                "RTSP video and audio interleaved channels overlap"
            }
            core.configureChannels(videoChannels, audioChannels)
            // Set only after core knows the channels; once both are non-negative, receiver reports
            // start being written.
            videoRtcpChannel = videoChannels.rtcp
            audioRtcpChannel = audioChannels.rtcp
            exchange(method = "PLAY", url = aggregateUrl, session = session)
            checkRunning()

            onPlaying()
            // First report after 1 s, then every 5 s; the OPTIONS keepalive runs every 30 s on the
            // same single thread.
            keepalive.scheduleAtFixedRate(::sendReceiverReports, RTCP_INITIAL_DELAY_SECONDS, RTCP_INTERVAL_SECONDS, TimeUnit.SECONDS)
            keepalive.scheduleAtFixedRate({
                if (running.get()) {
                    try {
                        exchange(method = "OPTIONS", url = aggregateUrl, session = session)
                    } catch (error: Throwable) {
                        fail("RTSP_KEEPALIVE_FAILED", error.nonemptyMessage("RTSP keepalive failed"))
                    }
                }
            }, KEEPALIVE_SECONDS, KEEPALIVE_SECONDS, TimeUnit.SECONDS)
        } catch (error: Throwable) {
            // Also catches the check failures raised after release, but fail stays silent then
            // because running is already false.
            fail("RTSP_HANDSHAKE_FAILED", error.nonemptyMessage("RTSP handshake failed"))
        }
    }

    /**
     * A null or blank message such as "  " becomes, for example, "RTSP handshake failed
     * (SocketTimeoutException)".
     */
    private fun Throwable.nonemptyMessage(fallback: String): String {
        val text = message?.trim().orEmpty()
        return text.ifEmpty { "$fallback (${javaClass.simpleName})" }
    }

    private fun checkRunning() {
        // An interrupt from release counts as released even if the flag was read before it was
        // cleared.
        check(running.get() && !Thread.currentThread().isInterrupted) {
            "RTSP client was released"
        }
    }

    // Reports are only sent once both RTCP channels are known.
    private fun sendReceiverReports() {
        if (!running.get()) return
        try {
            val videoChannel = videoRtcpChannel.takeIf { it >= 0 } ?: return
            val report = videoRtcpReceiver.buildInterleavedReport(videoChannel)
            val audioChannel = audioRtcpChannel.takeIf { it >= 0 } ?: return
            val reports = listOfNotNull(
                report,
                audioRtcpReceiver.buildInterleavedReport(audioChannel),
            )
            // Both receivers may return null, in which case nothing is written.
            if (reports.isEmpty()) return
            synchronized(writes) {
                val stream = checkNotNull(output) { "RTSP socket is not connected" }
                reports.forEach(stream::write)
                stream.flush()
            }
        } catch (error: Throwable) {
            fail("RTCP_WRITE_FAILED", error.nonemptyMessage("RTCP receiver report failed"))
        }
    }

    private fun exchange(
        method: String,
        url: String,
        session: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): RtspCoreResponse {
        // Incrementing cSeq and writing under one lock keeps sequence numbers in wire order; the
        // first OPTIONS carries 1, DESCRIBE 2.
        val sequence = synchronized(writes) {
            checkRunning()
            cSeq += 1
            cSeq.also {
                val bytes = AssessmentRtspProtocol.request(method, url, it, session, headers)
                val stream = checkNotNull(output) { "RTSP socket is not connected" }
                stream.write(bytes)
                stream.flush()
            }
        }
        // Waiting happens outside the lock so other writers are not blocked; after 15 s without a
        // reply this throws "<method> timed out".
        val response = checkNotNull(responses.poll(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            "$method timed out"
        }
        checkRunning()
        AssessmentRtspProtocol.validateResponse(response, sequence)
        return response
    }

    fun release() {
        // Clearing the flag first stops the read loop, the scheduled tasks and any checkRunning,
        // and keeps the later fail calls from reaching onFailure.
        running.set(false)
        keepalive.shutdownNow()
        socketLease.close()
        // Skips self-interrupt when release is called from the handshake thread, for instance
        // inside a callback.
        handshakeThread?.takeIf { it !== Thread.currentThread() }?.interrupt()
        output = null
        core.release()
    }

    private fun fail(code: String, message: String) {
        // Cleanup repeats on every call, but onFailure fires only for the caller that flipped
        // running from true.
        val wasRunning = running.getAndSet(false)
        keepalive.shutdownNow()
        socketLease.close()
        output = null
        if (wasRunning) onFailure(code, message)
    }

    override fun onRtspResponse(response: RtspCoreResponse) {
        // The queue is unbounded, so offer never blocks the reader thread.
        responses.offer(response)
    }

    override fun onRtpPacket(
        interleavedChannel: Int,
        payloadType: Int,
        sequence: Int,
        timestamp: Long,
        ssrc: Long,
        payloadSize: Int,
    ) {
        // Payload type 8 is the audio stream, 96 the H.264 video stream.
        when (payloadType) {
            8 -> audioRtcpReceiver.record(sequence, ssrc)
            96 -> videoRtcpReceiver.record(sequence, ssrc)
        }
        // Every packet is forwarded whatever its payload type; only types 8 and 96 feed RTCP
        // statistics.
        mediaCallbacks.onRtpPacket(interleavedChannel, payloadType, sequence, timestamp, ssrc, payloadSize)
    }

    override fun onH264AccessUnit(bytes: ByteArray, rtpTimestamp: Long) {
        mediaCallbacks.onH264AccessUnit(bytes, rtpTimestamp)
    }

    override fun onPcmBlock(bytes: ByteArray, rtpTimestamp: Long) {
        mediaCallbacks.onPcmBlock(bytes, rtpTimestamp)
    }

    override fun onIssue(
        code: Int,
        severity: Int,
        message: String,
        payloadType: Int,
        ssrc: Long,
        expected: Long,
        actual: Long,
    ) {
        mediaCallbacks.onIssue(code, severity, message, payloadType, ssrc, expected, actual)
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val RESPONSE_TIMEOUT_MS = 15_000L
        private const val KEEPALIVE_SECONDS = 30L
        private const val RTCP_INITIAL_DELAY_SECONDS = 1L
        private const val RTCP_INTERVAL_SECONDS = 5L
    }
}
