/*
 * Holds at most one socket for an RTSP attempt, so that close can shut it from another thread.
 * After close, register closes any new socket and returns false. A second register before close
 * throws IllegalStateException.
 */
package com.syvinix.maiababywork.assessment.rtsp

import java.io.IOException
import java.net.Socket

/** Owns the only Socket instance created by a RTSP attempt. */
class AssessmentRtspSocketLease {
    private val lock = Any()
    private var socket: Socket? = null
    private var closed = false

    @Throws(IOException::class)
    fun register(candidate: Socket): Boolean = synchronized(lock) {
        if (closed) {
            candidate.close()
            return false
        }
        check(socket == null) { "RTSP socket is already registered" }
        socket = candidate
        true
    }

    fun close() {
        // The socket is taken under the lock but closed outside it, and any error from closing is
        // ignored.
        val socketToClose = synchronized(lock) {
            closed = true
            socket.also { socket = null }
        }
        try {
            socketToClose?.close()
        } catch (e: Exception) {
        }
    }
}
