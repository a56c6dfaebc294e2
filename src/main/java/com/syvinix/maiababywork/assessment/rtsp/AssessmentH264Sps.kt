/*
 * Reads the width and height of the cropped picture from an H.264 sequence parameter set NAL unit,
 * or returns null. dimensions first strips emulation-prevention bytes. It then walks the SPS
 * fields in order with a private bit reader, skipping everything before the size fields, including
 * scaling lists for the profiles in HIGH_PROFILES. Any read past the end throws inside
 * runCatching, so truncated or malformed input yields null rather than an exception.
 */
package com.syvinix.maiababywork.assessment.rtsp

/**
 * Parses the visible-rectangle dimensions from an H.264 SPS NAL.
 */
object AssessmentH264Sps {

    fun dimensions(spsNal: ByteArray): AssessmentH264Dimensions? {
        // The low five bits of the first header byte are nal_unit_type, and only type 7 (SPS) is
        // parsed; an empty array is rejected before it is indexed.
        if (spsNal.isEmpty() || (spsNal[0].toInt() and 0x1F) != 7) return null
        return runCatching {
            val rbsp = removeEmulationPreventionBytes(spsNal)
            val reader = BitReader(rbsp)
            reader.skipBits(8) // NAL header
            val profileIdc = reader.readBits(8)
            reader.skipBits(8) // constraint flags + reserved bits
            reader.skipBits(8) // level_idc
            reader.readUe() // seq_parameter_set_id

            // Defaults to 1 (4:2:0) for profiles that do not carry chroma_format_idc; the value
            // later chooses the crop unit.
            var chromaFormatIdc = 1
            if (profileIdc in HIGH_PROFILES) {
                chromaFormatIdc = reader.readUe()
                if (chromaFormatIdc == 3) reader.skipBits(1) // separate_colour_plane_flag
                reader.readUe() // bit_depth_luma_minus8
                reader.readUe() // bit_depth_chroma_minus8
                reader.skipBits(1) // qpprime_y_zero_transform_bypass_flag
                if (reader.readBits(1) == 1) {
                    // 4:4:4 (chroma_format_idc 3) signals twelve scaling-list flags, and other
                    // formats signal eight.
                    skipScalingLists(reader, if (chromaFormatIdc == 3) 12 else 8)
                }
            }

            reader.readUe() // log2_max_frame_num_minus4
            val picOrderCntType = reader.readUe()
            // Type 0 carries one extra ue field, and type 1 carries a flag, two se offsets and a
            // counted cycle of se values; type 2 carries nothing here.
            when (picOrderCntType) {
                0 -> reader.readUe()
                1 -> {
                    reader.skipBits(1)
                    reader.readSe()
                    reader.readSe()
                    val cycleLength = reader.readUe()
                    repeat(cycleLength) { reader.readSe() }
                }
            }
            reader.readUe() // max_num_ref_frames
            reader.skipBits(1) // gaps_in_frame_num_value_allowed_flag

            val picWidthInMbsMinus1 = reader.readUe()
            val picHeightInMapUnitsMinus1 = reader.readUe()
            val frameMbsOnly = reader.readBits(1)
            if (frameMbsOnly == 0) reader.skipBits(1) // mb_adaptive_frame_field_flag
            reader.skipBits(1) // direct_8x8_inference_flag

            var width = (picWidthInMbsMinus1 + 1) * 16
            // Field-coded streams (frame_mbs_only 0) count map units per field, so the height
            // doubles. Example: widthMinus1 119 and heightMinus1 67 with frame_mbs_only 1 give
            // 1920x1088.
            var height = (picHeightInMapUnitsMinus1 + 1) * 16 * (if (frameMbsOnly == 0) 2 else 1)

            if (reader.readBits(1) == 1) {
                val cropLeft = reader.readUe()
                val cropRight = reader.readUe()
                val cropTop = reader.readUe()
                val cropBottom = reader.readUe()
                val subWidthC = when (chromaFormatIdc) {
                    0 -> 1
                    1, 2 -> 2
                    3 -> 1
                    else -> 1
                }
                val subHeightC = when (chromaFormatIdc) {
                    0 -> 1
                    1 -> 2
                    2, 3 -> 1
                    else -> 1
                }
                val cropUnitX = subWidthC
                // Example: for 4:2:0 progressive video with crop_bottom 4, cropUnitY is 2*(2-1)=2,
                // so 1088 minus 8 gives 1080.
                val cropUnitY = subHeightC * (2 - frameMbsOnly)
                width -= (cropLeft + cropRight) * cropUnitX
                height -= (cropTop + cropBottom) * cropUnitY
            }
            // A crop that leaves no positive size is treated as invalid.
            if (width > 0 && height > 0) AssessmentH264Dimensions(width = width, height = height) else null
        }.getOrNull()
    }

    /**
     * Copies the NAL into a buffer of the same size, drops each 0x03 that follows two zero bytes,
     * then trims to the written length. Example: 00 00 03 01 becomes 00 00 01. The zero count
     * resets after a drop, so 00 00 03 00 00 03 loses both 03 bytes.
     */
    private fun removeEmulationPreventionBytes(nal: ByteArray): ByteArray {
        val out = ByteArray(nal.size)
        var outPos = 0
        var zeros = 0
        nal.forEachIndexed { index, raw ->
            val b = raw.toInt() and 0xFF
            // Drops a 0x03 that follows at least two zero bytes
            if (index == 0 || zeros < 2 || b != 0x03) {
                out[outPos++] = raw
                zeros = if (b == 0) zeros + 1 else 0
            } else {
                zeros = 0
            }
        }
        return out.copyOf(outPos)
    }

    /**
     * Consumes the scaling_list syntax without keeping any values. Lists 0-5 have 16 entries and
     * later lists have 64. Once nextScale reaches 0, the remaining entries read no bits.
     */
    private fun skipScalingLists(reader: BitReader, count: Int) {
        repeat(count) { index ->
            if (reader.readBits(1) == 1) {
                val size = if (index < 6) 16 else 64
                var lastScale = 8
                var nextScale = 8
                repeat(size) {
                    if (nextScale != 0) {
                        nextScale = (lastScale + reader.readSe() + 256) % 256
                    }
                    lastScale = if (nextScale == 0) lastScale else nextScale
                }
            }
        }
    }

    /**
     * Reads bits most-significant first from a byte array; every read past the end fails a
     * require, and dimensions turns that failure into null.
     */
    private class BitReader(private val data: ByteArray) {
        private var bitOffset = 0

        fun skipBits(count: Int) {
            bitOffset += count
            // The offset advances before the check, so it may already be past the end when the
            // check throws.
            require(bitOffset <= data.size * 8)
        }

        fun readBits(count: Int): Int {
            var value = 0
            repeat(count) {
                val byteIndex = bitOffset ushr 3
                require(byteIndex < data.size)
                val bitIndex = 7 - (bitOffset and 7)
                value = (value shl 1) or ((data[byteIndex].toInt() ushr bitIndex) and 1)
                bitOffset++
            }
            return value
        }

        /**
         * Exp-Golomb decoding counts leading zeros up to 31, then returns 2^n - 1 plus the next n
         * bits. Example: bits 00111 give n=2, so the result is 3+3=6.
         */
        fun readUe(): Int {
            var leadingZeros = 0
            while (readBits(1) == 0) {
                leadingZeros++
                require(leadingZeros <= 31)
            }
            if (leadingZeros == 0) return 0
            return (1 shl leadingZeros) - 1 + readBits(leadingZeros)
        }

        fun readSe(): Int {
            val codeNum = readUe()
            // Maps codeNum 1, 2, 3, 4 to 1, -1, 2, -2.
            return if (codeNum and 1 == 0) -(codeNum shr 1) else (codeNum + 1) shr 1
        }
    }

    /**
     * profile_idc values for which the SPS carries chroma format, bit depth and scaling-list
     * fields.
     */
    private val HIGH_PROFILES = setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)
}
