/*
 * Sends an audio file on disk through a native library on a worker thread and returns the result
 * to JavaScript through a promise. The companion object loads the native library and declares
 * nativeTranscode, which returns a NativeTranscodeResult. Each packet in that result is
 * Base64-encoded into a string array, and that array is returned together with the output path and
 * byte count. Every failure, from input checks to the native call, rejects with TRANSCODE_FAILED.
 */
package com.syvinix.maiababywork.assessment

import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import kotlin.concurrent.thread

class MaiaAssessmentBroadcastTranscoderModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "MaiaAssessmentBroadcastTranscoder"

  @ReactMethod
  fun transcodeBroadcastAudio(inputFilePath: String, outputFilePath: String, promise: Promise) {
    thread(name = "MaiaAssessmentBroadcastTranscoder") {
      try {
        val inputFile = File(inputFilePath)
        // A missing path and a zero-byte file are both rejected before native code runs, and the
        // exception rejects the promise in the catch below.
        if (!inputFile.exists() || inputFile.length() <= 0L) {
          throw IllegalArgumentException("input file is missing or empty")
        }

        val outputFile = File(outputFilePath)
        // For a bare file name parentFile is null, so no directory is created, and a failed mkdirs
        // is not checked here.
        outputFile.parentFile?.mkdirs()

        val nativeResult = nativeTranscode(inputFile.absolutePath, outputFile.absolutePath)
        val packets = Arguments.createArray()
        // Each packet becomes one NO_WRAP Base64 string in the original order, so a 3-byte packet
        // turns into 4 characters with no line breaks.
        nativeResult.packets.forEach { packet ->
          packets.pushString(Base64.encodeToString(packet, Base64.NO_WRAP))
        }

        val result = Arguments.createMap()
        result.putString("outputFilePath", nativeResult.outputFilePath)
        result.putInt("outputBytes", nativeResult.outputBytes)
        result.putArray("packetsBase64", packets)
        promise.resolve(result)
      } catch (throwable: Throwable) {
        // Catching Throwable rather than Exception means errors also settle the promise instead of
        // leaving the JavaScript caller waiting.
        promise.reject("TRANSCODE_FAILED", throwable.message ?: "transcode failed", throwable)
      }
    }
  }

  companion object {
    init {
      System.loadLibrary("maia_assessment_broadcast_transcoder")
    }

    @JvmStatic
    private external fun nativeTranscode(inputFilePath: String, outputFilePath: String): NativeTranscodeResult
  }

  /**
   * Because packets is an Array, the generated equals and hashCode compare it by identity, not by
   * contents.
   */
  data class NativeTranscodeResult(
    val outputFilePath: String,
    val outputBytes: Int,
    val packets: Array<ByteArray>
  )
}
