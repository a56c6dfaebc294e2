package com.syvinix.maiababywork.assessment

import com.facebook.react.bridge.ReadableMap

internal data class AssessmentMediaPipelineConfig(
    val rtspUrl: String,
    val imageIntervalMs: Long,
    val imageMaxBytes: Int,
    val preferredWidth: Int,
    val preferredHeight: Int,
    val audioSampleRate: Int,
    val audioChannels: Int,
) {
    companion object {
        private const val DEFAULT_IMAGE_FPS = 1.0
        private const val DEFAULT_IMAGE_MAX_BYTES = 194_560
        private const val DEFAULT_WIDTH = 854
        private const val DEFAULT_HEIGHT = 480
        private const val DEFAULT_AUDIO_SAMPLE_RATE = 16_000

        /**
         * Gives the same values as fromReadableMap with every optional key absent; 1,000 ms
         * matches the default of 1 fps.
         */
        fun fromRtspUrl(rtspUrl: String): AssessmentMediaPipelineConfig {
            require(rtspUrl.trim().startsWith("rtsp://", ignoreCase = true)) {
                "rtspUrl must use the rtsp scheme"
            }
            return AssessmentMediaPipelineConfig(
                rtspUrl = rtspUrl.trim(),
                imageIntervalMs = 1_000L,
                imageMaxBytes = DEFAULT_IMAGE_MAX_BYTES,
                preferredWidth = DEFAULT_WIDTH,
                preferredHeight = DEFAULT_HEIGHT,
                audioSampleRate = DEFAULT_AUDIO_SAMPLE_RATE,
                audioChannels = 1,
            )
        }

        fun fromReadableMap(map: ReadableMap): AssessmentMediaPipelineConfig {
            // A missing or null key becomes an empty string and fails the scheme check.
            val rtspUrl = map.getString("rtspUrl")?.trim().orEmpty()
            require(rtspUrl.startsWith("rtsp://", ignoreCase = true)) {
                "rtspUrl must use the rtsp scheme"
            }

            val imageFps = map.optionalDouble("imageFps", DEFAULT_IMAGE_FPS)
            require(imageFps > 0.0 && imageFps <= 1.0) {
                "imageFps must be in (0, 1]"
            }

            val imageMaxBytes = map.optionalInt("imageMaxBytes", DEFAULT_IMAGE_MAX_BYTES)
            // The default doubles as the upper bound, so a map can only lower the byte limit.
            require(imageMaxBytes in 1..DEFAULT_IMAGE_MAX_BYTES) {
                "imageMaxBytes must be in 1..$DEFAULT_IMAGE_MAX_BYTES"
            }

            val preferredWidth = map.optionalInt("preferredWidth", DEFAULT_WIDTH)
            val preferredHeight = map.optionalInt("preferredHeight", DEFAULT_HEIGHT)
            // No upper bound is enforced; the sampler uses these only as a cap and never upscales.
            require(preferredWidth > 0 && preferredHeight > 0) {
                "preferred image dimensions must be positive"
            }

            val audioSampleRate = map.optionalInt("audioSampleRate", DEFAULT_AUDIO_SAMPLE_RATE)
            val audioChannels = map.optionalInt("audioChannels", 1)
            // The audio fields are accepted only at their defaults, so they cannot be changed
            // through the map.
            require(audioSampleRate == DEFAULT_AUDIO_SAMPLE_RATE && audioChannels == 1) {
                "only 16 kHz mono audio is supported"
            }

            return AssessmentMediaPipelineConfig(
                rtspUrl = rtspUrl,
                imageIntervalMs = (1_000.0 / imageFps).toLong().coerceAtLeast(1_000L),
                imageMaxBytes = imageMaxBytes,
                preferredWidth = preferredWidth,
                preferredHeight = preferredHeight,
                audioSampleRate = audioSampleRate,
                audioChannels = audioChannels,
            )
        }

        /**
         * Numbers are read as doubles and truncated, so 2.9 becomes 2; an absent or null key
         * yields the default.
         */
        private fun ReadableMap.optionalInt(key: String, defaultValue: Int): Int =
            if (hasKey(key) && !isNull(key)) getDouble(key).toInt() else defaultValue

        private fun ReadableMap.optionalDouble(key: String, defaultValue: Double): Double =
            if (hasKey(key) && !isNull(key)) getDouble(key) else defaultValue
    }
}
