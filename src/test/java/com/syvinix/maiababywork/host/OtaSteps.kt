package com.syvinix.maiababywork.host

import android.app.Application
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runner host steps for OTA files and the update server, and the Umeng stand-in's record; true when
 * [verb] is one of them. `$URL` and `$SHA:<file>` in `ota-call`/`ota-start` arguments become the
 * server's address and a served file's sha256; `ota-start` gives the started worker 100 ms of real
 * time without idling the looper (Robolectric's clock, which the download's throttle reads, stands).
 */
fun otaSteps(host: JsHost, verb: String, rest: String): Boolean {
  Ota.flush()
  val app = host.activity.get().application
  when (verb) {
    "ota-serve" -> println("serving ${Ota.serve()}")
    "ota-zip" -> rest.split(' ').let { println("zip ${it[0]} sha256 ${Ota.bundleZip(it[0], it[1], it.getOrElse(2) { "" }, it.getOrElse(3) { "0" }.toInt())}") }
    "ota-apk" -> rest.split(' ').let { println("apk ${it[0]} sha256 ${Ota.apk(it[0], it[1], it[2])}") }
    "ota-pending" -> rest.split(' ').let { println("pending ${Ota.layPending(app, it[0], it.getOrElse(1) { "1" })}") }
    "ota-call", "ota-start" -> {
      val name = rest.substringBefore(' ')
      val args = Ota.expand(rest.substringAfter(' ', "[]"))
      Ota.forgetParsedApks()
      val result = host.call(name.substringBefore('.'), name.substringAfter('.'), JSONArray(args))
      if (result is HostPromise) Ota.pending.add(name to result) else println("$name -> return ${toJson(result)}")
      if (verb == "ota-call") host.await(60_000) { (result as? HostPromise)?.settled != null } else Thread.sleep(100)
      Ota.flush()
    }
    "ota-wait" -> host.await(60_000) { Ota.pending.all { it.second.settled != null } }.also { Ota.flush() }
    "ota-install-allowed" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(rest.toBoolean())
    "ota-started" ->
      generateSequence { shadowOf(app).nextStartedActivity }.forEach {
        println("started ${it.action} ${it.data} ${it.type ?: ""} flags=0x${Integer.toHexString(it.flags)}")
      }
    "ota-files" -> File(app.filesDir, "app-ota").walkTopDown().drop(1).forEach {
      val path = it.relativeTo(app.filesDir).path
      println(if (it.extension == "json") "file $path ${it.readText()}" else "file $path")
    }
    "ota-log" -> ShadowLog.getLogsForTag("AppOta").drop(Ota.logged).forEach { println("log ${it.msg}") }
      .also { Ota.logged = ShadowLog.getLogsForTag("AppOta").size }
    "umeng-record" -> com.umeng.analytics.UmengRecord.calls.let { calls ->
      ShadowLog.getLogsForTag("Umeng").drop(Ota.umengLogged).forEach { println("log ${it.msg}") }
      Ota.umengLogged = ShadowLog.getLogsForTag("Umeng").size
      synchronized(calls) { calls.forEach { println("umeng ${it.map { a -> (a as? Map<*, *>)?.toSortedMap(compareBy { k -> k.toString() }) ?: a }}") }; calls.clear() }
    }
    else -> return false
  }
  return true
}

/** OTA inputs: a static HTTP server on 127.0.0.1, bundle zips and APKs in the folder it serves. */
object Ota {
  val dir: File by lazy { kotlin.io.path.createTempDirectory("ota-served").toFile() }
  private var server: HttpServer? = null
  val pending = mutableListOf<Pair<String, HostPromise>>()
  var logged = 0
  var umengLogged = 0

  /**
   * Robolectric keeps each APK it has parsed by path for the whole run, where a device reads the file
   * anew: the downloaded APK (always app-ota/apk/update.apk) is forgotten so each download is read.
   */
  fun forgetParsedApks() {
    val type = Class.forName("org.robolectric.res.android.ApkAssetsCache")
    val cache = type.getDeclaredField("cachedApkAssetsPtrs").apply { isAccessible = true }.get(null) as MutableMap<*, *>
    val path = Class.forName("org.robolectric.res.android.ApkAssetsCache\$Key").getMethod("path")
    synchronized(type) { cache.keys.removeIf { (path.invoke(it) as String).contains("/app-ota/") } }
  }

  /** Serves [dir] on a free port of 127.0.0.1; returns the base URL. */
  fun serve(): String {
    val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also {
      it.createContext("/") { exchange ->
        val file = File(dir, exchange.requestURI.path.removePrefix("/"))
        if (file.isFile) {
          exchange.sendResponseHeaders(200, file.length())
          exchange.responseBody.use { out -> file.inputStream().use { input -> input.copyTo(out) } }
        } else {
          exchange.sendResponseHeaders(404, -1)
        }
        exchange.close()
      }
      it.start()
      server = it
    }
    return "http://127.0.0.1:${running.address.port}"
  }

  fun stop() {
    server?.stop(0)
    server = null
  }

  fun expand(args: String): String =
    Regex("""\${'$'}SHA:([\w.-]+)""").replace(args.replace("\$URL", serve())) { sha256(File(dir, it.groupValues[1])) }

  fun flush() {
    pending.removeAll { (name, promise) -> promise.settled?.also { println("$name -> $it") } != null }
  }

  fun sha256(file: File): String =
    MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

  /**
   * A bundle zip `<name>.zip` for [code], signed by a key other than the app's; [fault] is one of
   * no-manifest, app-id, min-native, zip-slip; [padding] random bytes make it download slowly.
   */
  fun bundleZip(name: String, code: String, fault: String = "", padding: Int = 0): String {
    val manifest =
      JSONObject().put("format", 1).put("app_id", if (fault == "app-id") "other" else "nanny")
        .put("bundle_build_code", code).put("min_native_build_code", if (fault == "min-native") "999" else "1")
        .toString().toByteArray()
    val signer = Signature.getInstance("SHA256withRSA")
    signer.initSign(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private)
    signer.update(manifest)
    val file = File(dir, "$name.zip")
    ZipOutputStream(file.outputStream()).use { zip ->
      fun put(entry: String, bytes: ByteArray) = zip.putNextEntry(ZipEntry(entry)).also { zip.write(bytes) }
      put("android/index.android.bundle.hbc", "bundle $code".toByteArray() + java.util.Random(1).let { r -> ByteArray(padding).also(r::nextBytes) })
      if (fault != "no-manifest") put("manifest.json", manifest)
      put("signature", Base64.getEncoder().encodeToString(signer.sign()).toByteArray())
      if (fault == "zip-slip") put("../escaped.txt", "out".toByteArray())
    }
    return sha256(file)
  }

  /** An APK `<name>.apk` of [pkg] at [versionCode], linked by aapt against the framework resources. */
  fun apk(name: String, pkg: String, versionCode: String): String {
    val work = kotlin.io.path.createTempDirectory("ota-apk").toFile()
    val manifest = File(work, "AndroidManifest.xml")
    manifest.writeText(
      """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
        |  android:versionCode="$versionCode" android:versionName="$versionCode.0"><application/></manifest>""".trimMargin()
    )
    val out = File(dir, "$name.apk").apply { delete() }
    val process =
      ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path)
        .redirectErrorStream(true).start()
    val log = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "aapt: $log" }
    work.deleteRecursively()
    return sha256(out)
  }

  /** A pending bundle laid exactly as AppOta's downloadBundle leaves one; returns its record. */
  fun layPending(app: Application, code: String, native: String = "1"): String {
    val root = File(app.filesDir, "app-ota")
    val bundleDir = File(root, code).apply { File(this, "android").mkdirs() }
    File(bundleDir, "android/index.android.bundle.hbc").writeText("bundle $code")
    File(bundleDir, "manifest.json").writeText(
      JSONObject().put("format", 1).put("app_id", "nanny").put("bundle_build_code", code)
        .put("min_native_build_code", "1").toString()
    )
    val record =
      JSONObject().put("bundle_build_code", code).put("bundle_dir", bundleDir.absolutePath)
        .put("bundle_path", File(bundleDir, "android/index.android.bundle.hbc").absolutePath)
        .put("native_build_code", native).toString()
    File(root, "pending.json").writeText(record)
    return record
  }
}
