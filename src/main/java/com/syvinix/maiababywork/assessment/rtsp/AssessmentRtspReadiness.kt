package com.syvinix.maiababywork.assessment.rtsp

/**
 * Small, dependency-free readiness state: playing, the required number of
 * audio blocks, a video frame, and recently advancing audio are all required.
 */
class AssessmentRtspReadiness(
    private val requiredAudioBlocks: Int = 5,
    private val audioHealthWindowMs: Long = 500L
) {
    var audioBlocks = 0
        private set
    var lastAudioAtMs = 0L
        private set
    var lastVideoAtMs = 0L
        private set

    fun reset() {
        audioBlocks = 0
        lastAudioAtMs = 0L
        lastVideoAtMs = 0L
    }

    fun onAudioBlock(nowMs: Long) {
        audioBlocks++
        lastAudioAtMs = nowMs
    }

    fun onVideoFrame(nowMs: Long) {
        lastVideoAtMs = nowMs
    }

    /**
     * A lastVideoAtMs of 0 means no frame was seen, so clocks must report positive times. Audio
     * exactly audioHealthWindowMs old still counts as current.
     */
    fun isReady(playing: Boolean, nowMs: Long): Boolean =
        playing &&
            lastVideoAtMs > 0L &&
            audioBlocks >= requiredAudioBlocks &&
            nowMs - lastAudioAtMs <= audioHealthWindowMs

    /**
     * Interruption is reported only after audio once reached the required block count.
     */
    fun isAudioInterrupted(nowMs: Long): Boolean =
        audioBlocks >= requiredAudioBlocks && nowMs - lastAudioAtMs > audioHealthWindowMs
}
