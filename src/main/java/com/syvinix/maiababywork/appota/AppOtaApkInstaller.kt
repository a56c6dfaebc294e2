/*
 * Downloads an update APK into app-private storage, checks it and hands it to the system
 * installer. downloadAndInstall first requires permission to install unknown apps. It then streams
 * the file to filesDir/app-ota/apk/update.apk with percent callbacks, optionally compares its
 * SHA-256, and checks package name and version code against the running app. Last, it launches the
 * install intent through a FileProvider URI. A failed hash, package or version check deletes the
 * file and throws InstallException with a user-facing message.
 */
package com.syvinix.maiababywork.appota

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ReactApplicationContext
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * 下载新版本 APK 并拉起系统安装器。
 */
object AppOtaApkInstaller {

  class InstallException(message: String) : Exception(message)

  fun downloadAndInstall(
      context: ReactApplicationContext,
      url: String,
      sha256: String?,
      onProgress: (percent: Int) -> Unit,
  ) {
    /**
     * Checked before downloading, so a missing permission costs no network traffic; on Android O
     * and later it opens the settings screen and throws.
     */
    ensureCanInstall(context)
    val dir = java.io.File(context.filesDir, "app-ota/apk")
    dir.mkdirs()
    val target = java.io.File(dir, "update.apk")
    /**
     * Any earlier update.apk is removed so each call writes a fresh file at the same path.
     */
    if (target.exists()) target.delete()

    val conn = java.net.URL(url).openConnection()
    conn.connectTimeout = 30_000
    conn.readTimeout = 300_000
    conn.connect()
    /**
     * This is -1 when the server sends no length; then only 0 and 100 are reported.
     */
    val total = conn.contentLengthLong
    var downloaded = 0L
    var lastPct = -1
    onProgress(0)

    FileOutputStream(target).use { fos ->
      conn.inputStream.use { input ->
        val buf = ByteArray(8192)
        var n: Int
        while (input.read(buf).also { n = it } >= 0) {
          fos.write(buf, 0, n)
          downloaded += n
          if (total > 0) {
            // Capped at 99 so 100 is sent only after the stream ends, and reported only when it
            // changes; for example, 5,000,000 of 10,000,000 bytes gives 50.
            val pct = ((downloaded * 100) / total).toInt().coerceIn(0, 99)
            if (pct != lastPct) {
              lastPct = pct
              onProgress(pct)
            }
          }
        }
      }
    }
    onProgress(100)

    /**
     * A null or blank hash skips the check; the expected hash is trimmed and lowercased to match
     * sha256Hex's lowercase output.
     */
    val expected = sha256?.trim()?.lowercase().orEmpty()
    if (expected.isNotEmpty()) {
      val actual = sha256Hex(target)
      if (actual != expected) {
        target.delete()
        throw InstallException("安装包校验失败")
      }
    }

    verifyApkMatchesApp(context, target)
    installApk(context, target)
  }

  private fun ensureCanInstall(context: ReactApplicationContext) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    if (context.packageManager.canRequestPackageInstalls()) return
    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
      data = Uri.parse("package:${context.packageName}")
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
    throw InstallException("请先允许安装未知应用，然后再点更新")
  }

  private fun verifyApkMatchesApp(context: ReactApplicationContext, apkFile: java.io.File) {
    val pm = context.packageManager
    val pkg: PackageInfo? =
        pm.getPackageArchiveInfo(apkFile.absolutePath, 0)
    // If the archive cannot be parsed, both the package and version checks are skipped and
    // installation goes ahead.
    if (pkg != null) {
      val pkgName = pkg.packageName
      if (pkgName.isNotBlank() && pkgName != context.packageName) {
        apkFile.delete()
        throw InstallException("安装包与当前应用不匹配")
      }
      val incomingCode =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode
          else @Suppress("DEPRECATION") pkg.versionCode.toLong()
      val currentCode =
          AppOtaBundleLoader.getNativeBuildCode(context).toLongOrNull() ?: 0L
      if (shouldRejectIncomingVersion(incomingCode, currentCode)) {
        apkFile.delete()
        throw InstallException("安装包版本不高于当前版本")
      }
    }
  }

  private fun installApk(context: ReactApplicationContext, apkFile: java.io.File) {
    val authority = "${context.packageName}.fileprovider"
    val uri = FileProvider.getUriForFile(context, authority, apkFile)
    val intent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(uri, "application/vnd.android.package-archive")
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // The read grant lets the installer open the content URI that points at app-private storage.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(intent)
  }

  fun sha256Hex(file: java.io.File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { fis ->
      val buf = ByteArray(8192)
      var n: Int
      while (fis.read(buf).also { n = it } > 0) {
        digest.update(buf, 0, n)
      }
    }
    // Each byte becomes two lowercase hex digits, giving a 64-character string.
    return digest.digest().joinToString("") { b -> "%02x".format(b) }
  }

  /** 版本门控：来包版本码未知（≤0）时放行，不高于当前版本码时拒绝。 */
  fun shouldRejectIncomingVersion(incomingCode: Long, currentCode: Long): Boolean {
    // For example, incoming 0 passes; incoming 120 against current 120 is rejected; incoming 121
    // passes.
    if (incomingCode <= 0L) return false
    return incomingCode <= currentCode
  }
}
