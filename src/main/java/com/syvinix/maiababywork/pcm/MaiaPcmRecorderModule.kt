/*
 * Records 16-bit mono PCM from the microphone on a background thread, sends each frame of up to 40
 * ms to JavaScript as a base64 event, and writes the same bytes into a WAV file in the app's files
 * directory. Each recording gets a generation number, and its read loop runs only while
 * activeGeneration still holds that number, so stopRecord and cancelRecord end it by zeroing
 * activeGeneration. cancelRecord also marks the generation in cancelledGenerations, which makes
 * the thread delete the file instead of writing the header and emitting the finish event. Promises
 * and events are delivered through a main-thread Handler.
 */
package com.syvinix.maiababywork.pcm

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class MaiaPcmRecorderModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val EVENT_PCM_FRAME = "MaiaPcmRecorderPcmFrame"
    private const val EVENT_RECORD_FINISH = "MaiaPcmRecorderRecordFinish"
    /**
     * At 16000 Hz one frame is 16000 * 40 * 2 / 1000 = 1280 bytes.
     */
    private const val FRAME_MS = 40
  }

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Only ever incremented, so each recording gets a distinct nonzero number.
   */
  private val generation = AtomicInteger(0)
  // Generation of the running recording, 0 when idle.
  private val activeGeneration = AtomicInteger(0)
  /**
   * Generations whose file is deleted instead of finalized; removed by the record thread or by the
   * cancel thread.
   */
  private val cancelledGenerations = ConcurrentHashMap.newKeySet<Int>()
  @Volatile
  private var preparedSampleRate: Int = 16000
  @Volatile
  private var preparedMinBuffer: Int = 0
  /**
   * The next startRecord joins this thread before opening the microphone; the thread clears it on
   * exit only if no newer thread replaced it.
   */
  private var recordThread: Thread? = null
  @Volatile
  private var currentFilePath: String = ""

  override fun getName(): String = "MaiaPcmRecorder"

  private fun emit(eventName: String, payload: Any) {
    // Events are dropped silently when no React instance is active.
    if (!reactContext.hasActiveReactInstance()) return
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, payload)
  }

  /**
   * filePath is left out when empty, and code and message are sent only for a failure.
   */
  private fun emitRecordFinish(success: Boolean, filePath: String = "", code: Int = 0, message: String = "") {
    val payload = Arguments.createMap().apply {
      putBoolean("success", success)
      if (filePath.isNotEmpty()) putString("filePath", filePath)
      if (!success) {
        putInt("code", code)
        putString("message", message)
      }
    }
    emit(EVENT_RECORD_FINISH, payload)
  }

  @ReactMethod
  fun prepareRecorder(promise: Promise) {
    // Runs off the calling thread and settles the promise on the main thread in both outcomes.
    thread(name = "MaiaPcmRecorderPrepare") {
      try {
        val sr = 16000
        val minBufferSize = AudioRecord.getMinBufferSize(
          sr,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
        )
        preparedSampleRate = sr
        preparedMinBuffer = minBufferSize
        mainHandler.post { promise.resolve(null) }
      } catch (e: Exception) {
        mainHandler.post { promise.reject("PREPARE_FAILED", e.message ?: "prepare failed", e) }
      }
    }
  }

  @ReactMethod
  fun startRecord(sampleRate: Int, promise: Promise) {
    // A start while recording is running opens nothing new and resolves with the current file
    // path.
    if (activeGeneration.get() != 0) {
      promise.resolve(currentFilePath)
      return
    }

    // Taken before recordThread is reassigned so the new thread can wait for the old one to
    // release the microphone.
    val previousThread = recordThread
    val gen = generation.incrementAndGet()
    // Set before the thread starts, so a stop or cancel arriving early already ends this
    // generation.
    activeGeneration.set(gen)
    // Lets the start promise be settled once across the success, cancel and error paths.
    val promiseResolved = AtomicBoolean(false)
    val sr = if (sampleRate > 0) sampleRate else 16000
    val ts = System.currentTimeMillis()
    val fileName = "pcm_$ts.wav"
    val outputFile = File(reactContext.filesDir, fileName)
    currentFilePath = outputFile.absolutePath
    cancelledGenerations.remove(gen)

    recordThread = thread(name = "MaiaPcmRecorder") {
      var audioRecord: AudioRecord? = null
      var writer: FileOutputStream? = null
      try {
        // Waits at most one second, then continues even if the old thread is still running.
        previousThread?.join(1000L)
        // A stop or cancel during the join rejects the start with "cancelled".
        if (activeGeneration.get() != gen) {
          resolveStartOnce(promise, promiseResolved, null, "cancelled")
          return@thread
        }

        // 16-bit mono samples per frame
        val frameBytes = sr * FRAME_MS * 2 / 1000
        val minBuf =
          if (preparedSampleRate == sr && preparedMinBuffer > 0) {
            preparedMinBuffer
          } else {
            AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
          }
        // At 16000 Hz a minimum buffer below 1280 bytes is raised to 1280, so one whole frame
        // fits.
        val bufSize = maxOf(minBuf, frameBytes)

        if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
          throw SecurityException("Microphone permission denied")
        }

        audioRecord = AudioRecord(
          MediaRecorder.AudioSource.MIC,
          sr,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
          bufSize,
        )
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
          throw IllegalStateException("AudioRecord init failed")
        }
        audioRecord.startRecording()

        // Checked again because a stop or cancel may arrive while the recorder was being created.
        if (activeGeneration.get() != gen) {
          try { audioRecord.stop() } catch (_: Exception) {}
          try { audioRecord.release() } catch (_: Exception) {}
          resolveStartOnce(promise, promiseResolved, null, "cancelled")
          return@thread
        }

        outputFile.parentFile?.mkdirs()
        writer = FileOutputStream(outputFile)
        // Placeholder for the WAV header, filled in once the data size is known
        writer.write(ByteArray(44))

        var totalDataBytes = 0
        // The start promise resolves only after the microphone is running and the file is open.
        resolveStartOnce(promise, promiseResolved, outputFile.absolutePath, null)
        val frame = ByteArray(frameBytes)
        while (activeGeneration.get() == gen) {
          var offset = 0
          // Keeps reading until the frame is full, unless the generation ends; an error from read
          // ends the recording as a failure.
          while (offset < frameBytes && activeGeneration.get() == gen) {
            val readBytes = audioRecord.read(frame, offset, frameBytes - offset)
            when {
              readBytes > 0 -> offset += readBytes
              readBytes < 0 -> throw IllegalStateException("AudioRecord read failed ($readBytes)")
              else -> Thread.sleep(5L)
            }
          }

          // Zero bytes means the generation ended before any read; a partly filled frame is still
          // written and emitted.
          if (offset <= 0) continue

          writer.write(frame, 0, offset)
          totalDataBytes += offset

          // The string is built before posting, so the next read into frame cannot change emitted
          // data.
          val chunk = frame.copyOfRange(0, offset)
          val base64 = Base64.encodeToString(chunk, Base64.NO_WRAP)
          mainHandler.post { emit(EVENT_PCM_FRAME, base64) }
        }

        try { audioRecord.stop() } catch (_: Exception) {}
        try { audioRecord.release() } catch (_: Exception) {}
        audioRecord = null

        writer.flush()
        writer.close()
        writer = null

        // remove returns true only if cancelRecord marked this generation and the entry is still
        // present.
        val cancelled = cancelledGenerations.remove(gen)
        if (cancelled) {
          outputFile.delete()
        } else {
          val filePath = outputFile.absolutePath
          // totalDataBytes counts only sample bytes, excluding the 44-byte header.
          writeWavHeader(filePath, sr, 1, 16, totalDataBytes)
          mainHandler.post { emitRecordFinish(true, filePath) }
        }
      } catch (e: Exception) {
        // Cleared so a later startRecord is not answered with the old path.
        activeGeneration.compareAndSet(gen, 0)
        audioRecord?.let {
          try { it.stop() } catch (_: Exception) {}
          try { it.release() } catch (_: Exception) {}
        }
        writer?.let {
          try { it.close() } catch (_: Exception) {}
        }
        // Read before resolveStartOnce sets the flag: true means the start already resolved with a
        // path, so the failure goes out as a finish event instead.
        val started = promiseResolved.get()
        resolveStartOnce(promise, promiseResolved, null, e.message ?: "record failed")
        if (started && !cancelledGenerations.remove(gen)) {
          mainHandler.post { emitRecordFinish(false, code = -1, message = e.message ?: "record failed") }
        }
      } finally {
        activeGeneration.compareAndSet(gen, 0)
        // Compared by identity so a newer recording's thread reference is kept.
        if (recordThread === Thread.currentThread()) {
          recordThread = null
        }
      }
    }
  }

  private fun resolveStartOnce(
    promise: Promise,
    promiseResolved: AtomicBoolean,
    filePath: String?,
    errorMessage: String?,
  ) {
    // Later calls after the first return without touching the promise.
    if (!promiseResolved.compareAndSet(false, true)) return
    mainHandler.post {
      if (filePath != null) {
        promise.resolve(filePath)
      } else {
        promise.reject("START_FAILED", errorMessage ?: "start failed")
      }
    }
  }

  @ReactMethod
  fun stopRecord(promise: Promise) {
    // Zeroing ends the read loop; that thread then finalizes the header and emits the finish
    // event.
    val activeGen = activeGeneration.getAndSet(0)
    val path = currentFilePath
    val runningThread = recordThread
    thread(name = "MaiaPcmRecorderStop") {
      if (activeGen != 0 && runningThread != null) {
        // Resolves after at most one second of waiting, whether or not the thread has finished.
        runningThread.join(1000L)
      }
      mainHandler.post { promise.resolve(path) }
    }
  }

  @ReactMethod
  fun cancelRecord(promise: Promise) {
    // The generation is marked before the thread sees the zero, so the loop's cleanup finds the
    // mark.
    val activeGen = activeGeneration.getAndSet(0)
    if (activeGen != 0) {
      cancelledGenerations.add(activeGen)
    }
    val path = currentFilePath
    currentFilePath = ""
    val runningThread = recordThread
    thread(name = "MaiaPcmRecorderCancel") {
      if (activeGen != 0 && runningThread != null) {
        runningThread.join(1000L)
      }
      if (path.isNotEmpty()) {
        // Deleted here as well as in the record thread, since the join may return before that
        // thread exits.
        fileDeleteQuietly(File(path))
      }
      // Removes the mark even when the record thread did not consume it.
      cancelledGenerations.remove(activeGen)
      mainHandler.post { promise.resolve(null) }
    }
  }

  private fun fileDeleteQuietly(file: File) {
    try { file.delete() } catch (_: Exception) {}
  }

  @ReactMethod
  fun cleanupOldRecordings(maxAgeMs: Double, promise: Promise) {
    thread(name = "MaiaPcmRecorderCleanup") {
      try {
        val now = System.currentTimeMillis()
        // Fractional milliseconds are dropped.
        val maxAge = maxAgeMs.toLong()
        reactContext.filesDir.listFiles { file ->
          file.isFile && file.name.startsWith("pcm_") && file.name.endsWith(".wav")
        }?.forEach { file ->
          if (file.absolutePath == currentFilePath) return@forEach
          // Files exactly maxAge old are kept; only strictly older ones are deleted.
          if (now - file.lastModified() > maxAge) {
            try { file.delete() } catch (_: Exception) {}
          }
        }
      } catch (_: Exception) {}
      mainHandler.post { promise.resolve(null) }
    }
  }

  /**
   * Present so JavaScript event emitters can call it; listeners are not tracked natively.
   */
  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Int) = Unit

  /**
   * Overwrites the 44 zero bytes reserved at the start of the file. At 16000 Hz mono 16-bit,
   * byteRate is 32000 and blockAlign is 2; the RIFF size dataSize + 36 is the file length minus 8.
   */
  private fun writeWavHeader(filePath: String, sampleRate: Int, channels: Int, bitsPerSample: Int, dataSize: Int) {
    val byteRate = sampleRate * channels * bitsPerSample / 8
    val blockAlign = channels * bitsPerSample / 8

    val file = RandomAccessFile(filePath, "rw")
    file.seek(0)

    file.writeBytes("RIFF")
    writeInt32LE(file, dataSize + 36)
    file.writeBytes("WAVE")
    file.writeBytes("fmt ")
    // fmt chunk length 16, then audio format 1 for uncompressed PCM.
    writeInt32LE(file, 16)
    writeInt16LE(file, 1)
    writeInt16LE(file, channels)
    writeInt32LE(file, sampleRate)
    writeInt32LE(file, byteRate)
    writeInt16LE(file, blockAlign)
    writeInt16LE(file, bitsPerSample)
    file.writeBytes("data")
    writeInt32LE(file, dataSize)

    file.close()
  }

  /**
   * Lowest byte first, as WAV requires; 32000 (0x7D00) is written as 00 7D 00 00.
   */
  private fun writeInt32LE(raf: RandomAccessFile, value: Int) {
    raf.write(value and 0xFF)
    raf.write((value shr 8) and 0xFF)
    raf.write((value shr 16) and 0xFF)
    raf.write((value shr 24) and 0xFF)
  }

  private fun writeInt16LE(raf: RandomAccessFile, value: Int) {
    raf.write(value and 0xFF)
    raf.write((value shr 8) and 0xFF)
  }
}
