/*
 * Turns RTSP text into the values a TCP-interleaved RTSP client needs. endpoint checks the rtsp
 * URL, request frames each request, and validateResponse checks each reply's CSeq and status.
 * parseSdp reads a DESCRIBE body for the video and audio SETUP URLs, the aggregate control URL and
 * the H.264 SPS/PPS. transportHeader, parseInterleavedChannels and parseSession cover the SETUP
 * exchange. Nothing is kept between calls, so the caller owns the CSeq count and the session id
 * and passes them back into request.
 */
package com.syvinix.maiababywork.assessment.rtsp

import android.util.Base64
import java.net.URI

/**
 * RTSP/1.0 request text, reply checks and the SDP fields the TCP client needs. Stateless.
 */
internal object AssessmentRtspProtocol {
    /**
     * Used when the URL names no port, which URI reports as -1.
     */
    private const val DEFAULT_PORT = 554
    /**
     * Matches the channel pair in a Transport header: "RTP/AVP/TCP;unicast;interleaved=0-1" gives
     * groups "0" and "1", in any letter case.
     */
    private val INTERLEAVED = Regex("""interleaved=(\d+)-(\d+)""", RegexOption.IGNORE_CASE)

    /** URI.create throws IllegalArgumentException for malformed text, like the checks below. */
    fun endpoint(url: String): RtspEndpoint {
        val uri = URI.create(url.trim())
        // scheme is null for a relative URL, and String?.equals then returns false, so such text
        // fails the require instead of throwing NullPointerException.
        require(uri.scheme.equals("rtsp", ignoreCase = true)) { "RTSP URL must use the rtsp scheme" }
        val host = uri.host
        // uri.host is null when the authority is not a plain server name, so those URLs are
        // refused here.
        require(!host.isNullOrBlank()) { "RTSP URL has no host" }
        return RtspEndpoint(uri, host, if (uri.port == -1) DEFAULT_PORT else uri.port)
    }

    /**
     * Relative controls are joined to Content-Base (or the request URL) with one '/'. A missing
     * control means the base itself; a session-level control of "*" or none means the base too.
     * sprop-parameter-sets is read from the video section's fmtp and sorted by NAL type (7 SPS,
     * 8 PPS).
     */
    fun parseSdp(body: ByteArray, contentBase: String?, requestUrl: String): AssessmentSdp {
        // A blank Content-Base counts as missing, so the request URL becomes the base.
        val base = contentBase?.trim()?.takeIf { it.isNotEmpty() } ?: requestUrl
        val sections = mutableListOf<AssessmentSdpMediaSection>()
        var sessionControl: String? = null
        var sps: ByteArray? = null
        var pps: ByteArray? = null
        // lines() splits on \n, \r\n and \r, and trimming drops stray spaces. current is the
        // latest m= section, or null while the session part is being read.
        String(body, Charsets.UTF_8).lines().map(String::trim).forEach { line ->
            val current = sections.lastOrNull()
            when {
                line.startsWith("m=") -> {
                    // An m= line is "<media> <port> <proto> <formats...>", so field 0 is the media
                    // type and fields from the fourth on are payload types: "m=video 0 RTP/AVP 96"
                    // gives video with {96}. Formats that are not numbers are dropped.
                    val fields = line.substring(2).trim().split(Regex("\\s+"))
                    sections += AssessmentSdpMediaSection(
                        mediaType = fields[0].lowercase(),
                        payloadTypes = fields.drop(3).mapNotNull(String::toIntOrNull).toSet(),
                        control = null,
                    )
                }
                line.startsWith("a=control:") -> {
                    val control = line.substringAfter(':').trim()
                    // A control line before any m= line is the session-level one. After one, it
                    // replaces the latest section's control through copy, and a repeated line
                    // keeps the last value.
                    if (current == null) sessionControl = control
                    else sections[sections.lastIndex] = current.copy(control = control)
                }
                // Only fmtp lines inside a video section are read; audio fmtp lines are ignored.
                line.startsWith("a=fmtp:") && current != null && current.mediaType == "video" -> {
                    val payloadType = line.substringAfter(':').substringBefore(' ').toIntOrNull()
                    // The fmtp payload type must be listed on the section's m= line. "a=fmtp:97
                    // ..." under "m=video 0 RTP/AVP 96" is skipped, and so is a type that is not a
                    // number, because null is never in the set.
                    if (payloadType !in current.payloadTypes) return@forEach
                    // substringAfter('=') cuts at the first '=' only, so Base64 padding such as
                    // "==" stays in the value.
                    val sets = line.substringAfter(' ').split(';').map(String::trim)
                        .firstOrNull { it.startsWith("sprop-parameter-sets=", ignoreCase = true) }
                        ?.substringAfter('=') ?: return@forEach
                    sets.split(',').filter(String::isNotBlank).forEach { encoded ->
                        val nal = Base64.decode(encoded.trim(), Base64.DEFAULT)
                        // The NAL type is the low five bits of the first byte, so 0x67 gives 7 and
                        // 0x68 gives 8. Other types and empty decodes are ignored, and a later set
                        // of the same type overwrites an earlier one.
                        when (nal.firstOrNull()?.toInt()?.and(0x1F)) {
                            7 -> sps = nal
                            8 -> pps = nal
                        }
                    }
                }
            }
        }
        // Only the first video section and the first audio section are used; an SDP without either
        // fails with IllegalArgumentException.
        val video = requireNotNull(sections.firstOrNull { it.mediaType == "video" }) { "SDP has no video section" }
        val audio = requireNotNull(sections.firstOrNull { it.mediaType == "audio" }) { "SDP has no audio section" }
        return AssessmentSdp(
            videoSetupUrl = resolveControl(base, video.control),
            audioSetupUrl = resolveControl(base, audio.control),
            aggregateUrl = resolveControl(base, sessionControl),
            sps = sps,
            pps = pps,
        )
    }

    private fun resolveControl(base: String, control: String?): String = when {
        control.isNullOrEmpty() || control == "*" -> base
        control.startsWith("rtsp://", ignoreCase = true) -> control
        base.endsWith("/") -> base + control
        else -> "$base/$control"
    }

    /**
     * transportHeader(0) asks for interleaved=0-1: RTP on the even channel, RTCP on the next.
     */
    fun transportHeader(channel: Int): String = "RTP/AVP/TCP;unicast;interleaved=$channel-${channel + 1}"

    fun parseInterleavedChannels(transport: String?): AssessmentInterleavedChannels {
        // Returns the channels the server assigned, which may differ from the ones requested. A
        // null Transport header, or one with no interleaved= pair, fails and the message names it.
        val match = requireNotNull(transport?.let(INTERLEAVED::find)) {
            "RTSP SETUP reply has no interleaved channels: ${transport ?: "no Transport header"}"
        }
        return AssessmentInterleavedChannels(match.groupValues[1].toInt(), match.groupValues[2].toInt())
    }

    /** The id is the text before any ";timeout=" parameter. */
    fun parseSession(session: String?): String {
        // "12345678;timeout=60" gives "12345678"; a null or blank Session fails with
        // IllegalArgumentException.
        val id = session?.substringBefore(';')?.trim().orEmpty()
        require(id.isNotEmpty()) { "RTSP SETUP reply has no Session" }
        return id
    }

    fun request(
        method: String,
        url: String,
        cseq: Int,
        session: String?,
        headers: Map<String, String>,
    ): ByteArray = buildString {
        // Each line ends in CRLF and a blank line closes the headers; no body is written.
        append(method).append(' ').append(url).append(" RTSP/1.0\r\n")
        append("CSeq: ").append(cseq).append("\r\n")
        // Session is written only when non-null. Extra headers follow in the map's order and are
        // not checked against CSeq or Session.
        if (session != null) append("Session: ").append(session).append("\r\n")
        headers.forEach { (name, value) -> append(name).append(": ").append(value).append("\r\n") }
        append("\r\n")
    }.toByteArray(Charsets.UTF_8)

    /** Header names arrive lowercased from the core bridge. */
    fun validateResponse(response: RtspCoreResponse, sequence: Int) {
        // A missing, non-numeric or different CSeq fails with IllegalStateException before the
        // status is looked at.
        val cseq = response.headers["cseq"]?.trim()
        check(cseq?.toIntOrNull() == sequence) {
            "RTSP reply CSeq ${cseq ?: "missing"} does not match request CSeq $sequence"
        }
        // Any status other than 200 fails, other 2xx included. trim drops the trailing space left
        // when reason is empty.
        check(response.statusCode == 200) {
            "RTSP request CSeq $sequence failed: ${response.statusCode} ${response.reason}".trim()
        }
    }
}
