/*
 * Manages JS bundle hot updates on disk. A download fetches a zip, checks its SHA-256, unpacks it
 * into a folder named by the bundle build code, checks the manifest and its RSA signature, and
 * records it in pending.json. At startup, resolveBundleFilePath first drops records whose stored
 * native build code no longer fits the installed app, then promotes pending to current.json and
 * prunes every other folder. It then returns the current bundle path, or null to use the built-in
 * bundle. The JSON record files are the state shared by these paths; crash_count.json counts
 * crashes of an active OTA bundle and wipes all OTA data at the limit.
 */
package com.syvinix.maiababywork.appota

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Bundle 级热更新：读取 OTA 目录中 current / pending 的 JS bundle 并交给 RN 加载。
 * 原生侧只负责下载、校验、解压、记录元信息。
 *
 * 目录：filesDir/app-ota/<bundle_build_code>/android/index.android.bundle.hbc
 * 记录：filesDir/app-ota/current.json、pending.json、crash_count.json
 *
 * 新 bundle 在下载解压校验完成后先写入 pending.json，下次启动时（applyPendingBundleIfNeeded）
 * 才切到 current，并清掉其余版本目录。crash_count 用于防坏包回滚。
 */
object AppOtaBundleLoader {

    private const val TAG = "AppOta"
    /** manifest 中要求的 app_id。 */
    private const val APP_ID = "nanny"
    /** 下载节流上限 256 KiB/s。 */
    private const val BUNDLE_DOWNLOAD_BYTES_PER_SEC = 256 * 1024

    private const val OTA_DIR = "app-ota"
    private const val CURRENT_FILE = "current.json"
    private const val PENDING_FILE = "pending.json"
    private const val CRASH_FILE = "crash_count.json"
    /**
     * recordCrash compares with >=, so the third recorded crash while a current record exists
     * triggers clearBundle.
     */
    private const val MAX_CRASH_COUNT = 3

    /** 校验 manifest 签名用的公钥（PEM）。空字符串表示跳过签名校验。 */
    private const val SIGNER_PUBLIC_KEY_PEM = "-----BEGIN PUBLIC KEY-----\n" +
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2sH/GBDGpiEY1kHPOs45\n" +
        "0Qp0BtWvdF+E7jaeq9+/IkKWYaHZYM7YMwhrdIeDYNxZA8ZA9sZuGJ/9b4nOlkj6\n" +
        "I1TFb/AUpq1Urd4JjXJMJBhNRxSmdfVguowbMNycnFLvSY8jG1JSdbEy080hXjV2\n" +
        "oL/ZJXKeRTFJ6W96uJKGqtfLGa0YfR23U/Z761nWQUaEFyD/4Pvp8epn47edOFa1\n" +
        "nZqWkHebFuEEk1vExOaYQC9TvxBIBezUIAL4OfNf/McjoH2+mae7D9pZrJgHHldo\n" +
        "oVuME6SppvepaZBn7T9x2T/SkfBk9u4fjpiLWuLD7e1/D82VFpWTC4aIZhgkT/Hi\n" +
        "jQIDAQAB\n" +
        "-----END PUBLIC KEY-----"

    /**
     * Volatile so that isDownloadInProgress, read from another thread, sees the value written by
     * the thread running downloadBundle; it is set before the network work starts and cleared in
     * finally.
     */
    @Volatile
    private var downloadInProgress = false

    val isDownloadInProgress: Boolean
        get() = downloadInProgress

    /** OTA 根目录：filesDir/app-ota。 */
    fun getOtaRoot(context: Context): File {
        // Called on every access so callers can write record files without checking first; the
        // mkdirs result is ignored because it is false when the folder already exists.
        return File(context.filesDir, OTA_DIR).apply { mkdirs() }
    }

    /**
     * 原生构建号（versionCode），直接读包管理器。
     * API 28+ 用 longVersionCode，更低版本回退 versionCode。
     */
    fun getNativeBuildCode(context: Context): String {
        // Any failure yields "0", which compareBuildCode treats as numerically lowest, so a
        // manifest with a positive min_native_build_code is then rejected.
        return try {
            val packageManager = context.packageManager
            val packageInfo: PackageInfo = packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toString()
            }
        } catch (_: Exception) {
            "0"
        }
    }

    /** 原生壳 versionName（如 1.2.0），读取失败或为空时返回空串。 */
    fun getNativeVersionName(context: Context): String {
        return try {
            val packageManager = context.packageManager
            packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * 当前生效 bundle 的构建号。有激活 OTA 用 OTA 记录里的；否则是随安装包内置的 bundle，
     * 以原生构建号代替。
     */
    fun getCurrentBundleBuildCode(context: Context): String {
        // readJson gives null for both a missing and an unparseable current.json, so a corrupt
        // record falls back to the native code just as when no OTA is active.
        val currentRecord = readJson(getOtaRoot(context), CURRENT_FILE)
        val codeFromOta = currentRecord?.optString("bundle_build_code")
        // isNullOrBlank covers both a missing record (null) and a record without the field, where
        // optString returns "".
        if (!codeFromOta.isNullOrBlank()) {
            return codeFromOta
        }
        return getNativeBuildCode(context)
    }

    /** 本地激活的（current）bundle 是否就是该版本。 */
    fun hasCurrentBundle(context: Context, bundleBuildCode: String): Boolean {
        // A blank request is refused so that a record lacking bundle_build_code, whose optString
        // is "", can never match it.
        if (bundleBuildCode.isBlank()) return false
        val currentRecord = readJson(getOtaRoot(context), CURRENT_FILE) ?: return false
        return currentRecord.optString("bundle_build_code") == bundleBuildCode
    }

    /** 本地是否已有该版本的 pending 记录（已下载校验完、只差下次启动生效）。 */
    fun hasPendingBundle(context: Context, bundleBuildCode: String): Boolean {
        if (bundleBuildCode.isBlank()) return false
        val pendingRecord = readJson(getOtaRoot(context), PENDING_FILE) ?: return false
        return pendingRecord.optString("bundle_build_code") == bundleBuildCode
    }

    /** 上面两个的并集。 */
    fun hasPendingOrCurrentBundle(context: Context, bundleBuildCode: String): Boolean {
        // Each check rereads its file from disk, so the answer reflects the latest writes by
        // downloadBundle or applyPendingBundleIfNeeded.
        return hasCurrentBundle(context, bundleBuildCode) || hasPendingBundle(context, bundleBuildCode)
    }

    /**
     * 解析最终要加载的 bundle 文件绝对路径。
     * 返回 null 表示用内置 bundle；返回路径表示加载 OTA bundle。
     */
    fun resolveBundleFilePath(context: Context): String? {
        // Stale records are dropped before promotion so that a pending bundle recorded under
        // another native build is not activated; applyPendingBundleIfNeeded repeats this call
        // itself.
        discardStaleOtaIfNativeShellChanged(context)

        applyPendingBundleIfNeeded(context)

        val currentRecord = readJson(getOtaRoot(context), CURRENT_FILE) ?: run {
            Log.i(TAG, "resolveBundleFilePath: 无 current bundle，使用内置 bundle")
            return null
        }
        val bundlePath = currentRecord.optString("bundle_path")
        val bundleFile = File(bundlePath)
        // bundlePath is checked for blankness first because optString gives "" when the field is
        // absent.
        if (bundlePath.isNotBlank() && bundleFile.exists()) {
            Log.i(TAG, "resolveBundleFilePath: 加载热更 bundle code=" +
                    currentRecord.optString("bundle_build_code") + " path=" + bundlePath)
            return bundleFile.absolutePath
        }

        // 记录存在但文件缺失，回退内置
        Log.w(TAG, "resolveBundleFilePath: current 记录存在但文件缺失 path=$bundlePath，回退内置 bundle")
        return null
    }

    /**
     * 若存在 pending，把它切为 current。
     *
     * 先丢弃原生壳变化后过期的 OTA，再校验 pending 的字段、bundle 文件和 manifest；
     * 任一不通过就丢弃 pending。成功后重置崩溃计数并清掉其余版本目录。
     */
    @Suppress("NestedBlockDepth")
    fun applyPendingBundleIfNeeded(context: Context): Boolean {
        // Repeated here so callers that invoke this method directly get the same stale-record
        // cleanup.
        discardStaleOtaIfNativeShellChanged(context)

        val otaRoot = getOtaRoot(context)
        // No pending.json, or one that fails to parse, returns false with nothing changed.
        val pendingRecord = readJson(otaRoot, PENDING_FILE) ?: return false
        val pendingCode = pendingRecord.optString("bundle_build_code")
        val pendingDir = pendingRecord.optString("bundle_dir")
        Log.i(TAG, "applyPendingBundleIfNeeded: 发现 pending code=$pendingCode，尝试切换为 current")

        if (pendingCode.isBlank() || pendingDir.isBlank()) {
            Log.w(TAG, "applyPendingBundleIfNeeded: pending 字段缺失，丢弃")
            File(otaRoot, PENDING_FILE).delete()
            return false
        }

        // The bundle is located inside the recorded folder the same way downloadBundle located it
        // before writing bundle_path.
        val bundleFile = resolvePlatformBundleFile(File(pendingDir))
        // Only the record is deleted here; the folder stays until pruneOtherBundles runs on a
        // later successful switch.
        if (bundleFile == null || !bundleFile.exists()) {
            Log.w(TAG, "applyPendingBundleIfNeeded: pending bundle 文件缺失 dir=$pendingDir，丢弃")
            File(otaRoot, PENDING_FILE).delete()
            return false
        }

        // readManifest returns null for a missing or malformed manifest.json, which counts as
        // failed validation.
        val manifest = readManifest(File(pendingDir))
        // 防半成品/拼错版本被当 current
        val validManifest = manifest != null && validateManifestWithNative(context, manifest, pendingCode)
        if (!validManifest) {
            Log.w(TAG, "applyPendingBundleIfNeeded: pending manifest 校验失败 code=$pendingCode，丢弃")
            // Unlike the earlier failures, the extracted folder is removed together with the
            // record.
            deleteDirectory(File(pendingDir))
            File(otaRoot, PENDING_FILE).delete()
            return false
        }

        // 切换：写新的 current 记录（bundle_build_code 既是目录名，也是版本标识）
        val newCurrent = JSONObject()
            .put("bundle_build_code", pendingCode)
            .put("bundle_path", bundleFile.absolutePath)
            .put("bundle_dir", pendingDir)
            .put(AppOtaNativeShell.KEY, getNativeBuildCode(context))
        // current.json is written before pending.json is deleted; if the process dies between the
        // two, the next start finds pending again and repeats the same switch.
        writeJson(otaRoot, CURRENT_FILE, newCurrent)
        File(otaRoot, PENDING_FILE).delete()
        // 重置崩溃计数——新版本从零开始算
        writeJson(otaRoot, CRASH_FILE, JSONObject().put("count", 0))
        // 清掉其余所有旧版本目录，省磁盘
        pruneOtherBundles(otaRoot, pendingCode)
        Log.i(TAG, "applyPendingBundleIfNeeded: pending → current 已生效 code=$pendingCode")
        return true
    }

    /** 删掉 otaRoot 下除 [keepBundleBuildCode] 外的所有解压目录。 */
    private fun pruneOtherBundles(otaRoot: File, keepBundleBuildCode: String) {
        // listFiles returns null when the root cannot be read, in which case nothing is removed;
        // plain files such as the JSON records and leftover .mrn zips are never touched.
        otaRoot.listFiles()?.forEach { entry ->
            if (entry.isDirectory && entry.name != keepBundleBuildCode) {
                // Folder names equal build codes because downloadBundle extracts into
                // otaRoot/<code>, so only the newly activated bundle's folder survives.
                deleteDirectory(entry)
            }
        }
    }

    /**
     * 原生壳变化后丢弃不可信 OTA（幂等）。规则判定交给 [AppOtaNativeShell.planDiscard]，
     * 这里只传入当前原生构建号和记录内容，并按结果删盘。
     */
    fun discardStaleOtaIfNativeShellChanged(context: Context) {
        val otaRoot = getOtaRoot(context)
        val currentRecord = readJson(otaRoot, CURRENT_FILE)
        val pendingRecord = readJson(otaRoot, PENDING_FILE)
        val nativeBuildCode = getNativeBuildCode(context)
        // Record fields arrive as null when a record is missing or unreadable, and as "" when the
        // field is absent; the file-exists flags are passed separately because readJson returns
        // null for both a missing and a corrupt file.
        val plan = AppOtaNativeShell.planDiscard(
            currentRecord?.optString(AppOtaNativeShell.KEY),
            currentRecord?.optString("bundle_build_code"),
            pendingRecord?.optString(AppOtaNativeShell.KEY),
            pendingRecord?.optString("bundle_build_code"),
            File(otaRoot, CURRENT_FILE).exists(),
            File(otaRoot, PENDING_FILE).exists(),
            nativeBuildCode,
        )
        if (plan.hasWork) {
            Log.w(
                TAG,
                "discardStaleOtaIfNativeShellChanged: 丢弃过期热更。 currentNative=$nativeBuildCode " +
                        "dropCurrent=${plan.dropCurrent} dropPending=${plan.dropPending} " +
                        "currentRecorded=${currentRecord?.optString(AppOtaNativeShell.KEY)} " +
                        "pendingRecorded=${pendingRecord?.optString(AppOtaNativeShell.KEY)} " +
                        "currentBundle=${currentRecord?.optString("bundle_build_code")}",
            )
            // The records were read before any deletion, so their bundle_dir values are still
            // available here.
            if (plan.dropCurrent) discardRecord(otaRoot, currentRecord, CURRENT_FILE)
            if (plan.dropPending) discardRecord(otaRoot, pendingRecord, PENDING_FILE)
        }
    }

    /** 删除记录对应的解压目录并删掉 json。 */
    private fun discardRecord(otaRoot: File, record: JSONObject?, fileName: String) {
        // A blank or missing bundle_dir is skipped, and only the JSON file is deleted.
        val dir = record?.optString("bundle_dir")?.takeIf { it.isNotBlank() }
        if (dir != null) deleteDirectory(File(dir))
        File(otaRoot, fileName).delete()
    }

    /** 清除所有 OTA bundle 与记录（降级 / 重置用）。 */
    fun clearBundle(context: Context) {
        // Removes the records, crash_count.json, every bundle folder and any temp zips. Afterwards
        // getCrashCount returns 0 and resolveBundleFilePath returns null.
        val otaRoot = getOtaRoot(context)
        otaRoot.listFiles()?.forEach { entry ->
            if (entry.isDirectory) {
                deleteDirectory(entry)
            } else {
                entry.delete()
            }
        }
        // The loop deletes only the children, so this just ensures the root exists.
        otaRoot.mkdirs()
    }

    // ==================== 崩溃回滚 ====================

    fun getCrashCount(context: Context): Int {
        // A missing or unreadable file counts as zero crashes.
        val crashRecord = readJson(getOtaRoot(context), CRASH_FILE) ?: return 0
        return crashRecord.optInt("count", 0)
    }

    /** +1；达到阈值则自动 clearBundle（下次重启走内置）。 */
    @Suppress("NestedBlockDepth")
    fun recordCrash(context: Context): Int {
        // current 记录都没有说明根本没激活 OTA，不计数
        readJson(getOtaRoot(context), CURRENT_FILE) ?: return 0
        val otaRoot = getOtaRoot(context)
        // Example: stored count 2 gives newCount 3, which is written and then removed by
        // clearBundle; 3 is returned, but a later getCrashCount reads 0.
        val newCount = getCrashCount(context) + 1
        writeJson(otaRoot, CRASH_FILE, JSONObject().put("count", newCount))
        if (newCount >= MAX_CRASH_COUNT) {
            // The bundle already loaded keeps running; the wipe takes effect at the next
            // resolveBundleFilePath.
            clearBundle(context)
        }
        return newCount
    }

    /** 崩溃计数清零。 */
    fun resetCrashCount(context: Context) {
        val otaRoot = getOtaRoot(context)
        writeJson(otaRoot, CRASH_FILE, JSONObject().put("count", 0))
    }

    // ==================== 下载与校验 ====================

    /**
     * 下载并校验 bundle 包，成功后写入 pending（下次冷启动生效）。
     * 任意环节失败返回 false，不影响当前运行版本。
     */
    @Suppress("NestedBlockDepth")
    fun downloadBundle(context: Context, offer: ReadableMap): Boolean {
        // A second call while a download runs returns false without touching the disk.
        if (downloadInProgress) return false
        val bundleBuildCode = offer.getString("bundle_build_code") ?: return false
        val downloadUrl = offer.getString("download_url") ?: return false
        // Lowercased because sha256Hex produces lowercase hex, so an uppercase digest in the offer
        // still matches.
        val sha256Expected = offer.getString("sha256")?.lowercase() ?: return false
        // The build code names the bundle's folder, which must lie directly inside the OTA root.
        val otaRoot = getOtaRoot(context)
        // Examples: "../x" resolves next to the OTA root, "a/b" one level too deep, and "" to the
        // root itself; all three are rejected, which keeps folder names equal to build codes.
        if (File(otaRoot, bundleBuildCode).canonicalFile.parentFile != otaRoot.canonicalFile) return false

        // 已有 pending / current 这个版本就不再下载
        if (hasPendingOrCurrentBundle(context, bundleBuildCode)) return false

        // The flag is raised only after the cheap checks pass, and the finally block lowers it on
        // every exit from the try.
        downloadInProgress = true
        Log.i(TAG, "downloadBundle: 开始下载 code=$bundleBuildCode url=$downloadUrl")
        try {
            // The temp zip is a plain file in the OTA root, so pruneOtherBundles never removes it;
            // it is deleted after a hash mismatch or after extraction.
            val tempZip = File(otaRoot, "$bundleBuildCode.mrn")
            // Clears a partial file from an earlier interrupted attempt so the new download starts
            // from zero bytes.
            if (tempZip.exists()) tempZip.delete()

            // 下载（带超时与 256 KiB/s 节流）
            FileOutputStream(tempZip).use { out ->
                val url = URL(downloadUrl)
                val conn = url.openConnection()
                // Timeouts are in milliseconds: 30 s to connect and 120 s for any single read to
                // wait for data.
                conn.connectTimeout = 30_000
                conn.readTimeout = 120_000
                conn.getInputStream().use { input ->
                    copyThrottled(input, out, BUNDLE_DOWNLOAD_BYTES_PER_SEC)
                }
            }
            Log.i(TAG, "downloadBundle: 下载完成 size=${tempZip.length()}，校验 sha256")

            // sha256 完整性校验
            val actualSha = sha256Hex(tempZip)
            // On a mismatch nothing has been extracted yet, so only the zip needs removing.
            if (actualSha != sha256Expected) {
                Log.w(TAG, "downloadBundle: sha256 不符 expected=$sha256Expected actual=$actualSha")
                tempZip.delete()
                return false
            }

            // 解压
            val extractDir = File(otaRoot, bundleBuildCode)
            // Neither current nor pending carries this code, so the folder replaced here is a
            // leftover from an earlier failed or superseded download.
            if (extractDir.exists()) deleteDirectory(extractDir)
            extractDir.mkdirs()
            // unzip throws on an entry that escapes the folder; the catch below turns that into a
            // false return.
            unzip(tempZip, extractDir)
            tempZip.delete()

            // 校验 manifest + 签名
            val manifest = readManifest(extractDir) ?: run {
                Log.w(TAG, "downloadBundle: 缺少 manifest.json，丢弃 code=$bundleBuildCode")
                deleteDirectory(extractDir)
                return false
            }
            // The manifest's bundle_build_code must equal the offer's code, so a package cannot be
            // installed under another version's folder.
            if (!validateManifestWithNative(context, manifest, bundleBuildCode)) {
                Log.w(TAG, "downloadBundle: manifest 校验失败（format/app_id/code/min_native 其一）code=$bundleBuildCode")
                deleteDirectory(extractDir)
                return false
            }

            // A missing signature file yields "", which verifySignature rejects whenever a key is
            // configured.
            val signature = readSignatureFile(extractDir)
            // The exact bytes on disk are verified rather than the parsed JSON, so any byte change
            // in manifest.json fails the check.
            if (!verifySignature(File(extractDir, "manifest.json").readBytes(), signature)) {
                Log.w(TAG, "downloadBundle: 签名校验失败（缺签名或验签不通过）code=$bundleBuildCode")
                deleteDirectory(extractDir)
                return false
            }

            // 写 pending（下次冷启动生效）
            val bundleFile = resolvePlatformBundleFile(extractDir) ?: run {
                Log.w(TAG, "downloadBundle: 解压后未找到 android bundle 文件 code=$bundleBuildCode")
                return false
            }
            // The native build code at download time is stored so that
            // discardStaleOtaIfNativeShellChanged can later compare it with the installed one.
            val pending = JSONObject()
                .put("bundle_build_code", bundleBuildCode)
                .put("bundle_dir", extractDir.absolutePath)
                .put("bundle_path", bundleFile.absolutePath)
                .put(AppOtaNativeShell.KEY, getNativeBuildCode(context))
            // This overwrites any pending record for a different code; that bundle's folder
            // remains until the next successful switch prunes it.
            writeJson(otaRoot, PENDING_FILE, pending)
            Log.i(TAG, "downloadBundle: 成功，已写入 pending（重启后生效）code=$bundleBuildCode")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "downloadBundle: 异常 code=$bundleBuildCode", e)
            return false
        } finally {
            downloadInProgress = false
        }
    }

    /**
     * 客户端本地校验（防关键字段被改）：
     * format / app_id / bundle_build_code（与 offer 一致）/ min_native_build_code。
     */
    private fun validateManifestWithNative(
        context: Context,
        manifest: JSONObject,
        expectedCode: String,
    ): Boolean {
        // format 必须是 1
        if (manifest.optInt("format", 0) != 1) return false
        // The manifest must name this app's fixed id.
        if (manifest.optString("app_id") != APP_ID) return false
        if (manifest.optString("bundle_build_code") != expectedCode) return false
        // A missing or blank minimum skips the native-version check.
        val minNative = manifest.optString("min_native_build_code")
        if (minNative.isNotBlank()) {
            // Example: installed "120" against minimum "118" compares numerically as 120 ≥ 118 and
            // passes.
            val nativeCode = getNativeBuildCode(context)
            // 原生构建号不得低于 manifest 要求的最低值
            if (compareBuildCode(nativeCode, minNative) < 0) return false
        }
        return true
    }

    /**
     * 比较两个 build code：都能解析为整数时按数值比较，否则按字符串比较。
     */
    private fun compareBuildCode(a: String, b: String): Int {
        val lhs = a.toLongOrNull()
        val rhs = b.toLongOrNull()
        if (lhs != null && rhs != null) return lhs.compareTo(rhs)
        // The fallback is a lexicographic string comparison: "1.10" against "1.9" compares as
        // lower, because '1' sorts before '9'.
        return a.compareTo(b)
    }

    private fun readManifest(bundleDir: File): JSONObject? {
        val manifestFile = File(bundleDir, "manifest.json")
        // Missing and malformed manifests both return null, so callers handle them the same way.
        if (!manifestFile.exists()) return null
        return try {
            JSONObject(manifestFile.readText())
        } catch (_: Exception) {
            null
        }
    }

    private fun readSignatureFile(bundleDir: File): String {
        val signatureFile = File(bundleDir, "signature")
        if (!signatureFile.exists()) return ""
        // Trimmed so that a trailing newline in the file does not reach the Base64 decoder.
        return signatureFile.readText().trim()
    }

    /**
     * 校验 manifest.json 的 RSA-SHA256 签名。
     *
     * - 公钥为空：跳过校验，返回 true
     * - 公钥非空但 signatureBase64 缺失/验签失败：返回 false
     */
    @Suppress("ReturnCount")
    private fun verifySignature(manifestBytes: ByteArray, signatureBase64: String): Boolean {
        if (SIGNER_PUBLIC_KEY_PEM.isBlank()) return true
        if (signatureBase64.isBlank()) return false
        return try {
            // Removing the PEM armor lines and all whitespace leaves only Base64 text, which
            // decodes to the X.509 SubjectPublicKeyInfo that X509EncodedKeySpec expects; the key
            // is parsed again on every call.
            val cleanPem = SIGNER_PUBLIC_KEY_PEM
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace("\\s".toRegex(), "")
            val keyBytes = Base64.decode(cleanPem, Base64.DEFAULT)
            val keySpec = X509EncodedKeySpec(keyBytes)
            val keyFactory = KeyFactory.getInstance("RSA")
            val publicKey = keyFactory.generatePublic(keySpec)

            val signature = Signature.getInstance("SHA256withRSA")
            signature.initVerify(publicKey)
            signature.update(manifestBytes)
            // A mismatched signature returns false, while bad Base64 or an unusable key throws and
            // is caught below as false.
            signature.verify(Base64.decode(signatureBase64, Base64.DEFAULT))
        } catch (_: Exception) {
            false
        }
    }

    /** 定位已解压 bundle 内本平台的 bundle 文件（实为 Hermes 字节码 .hbc）。约定：android/index.android.bundle.hbc */
    private fun resolvePlatformBundleFile(bundleDir: File): File? {
        val androidBundle = File(bundleDir, "android/index.android.bundle.hbc")
        // The android path is tried first; if it is absent, the ios path is used, and null is
        // returned only when neither exists.
        if (androidBundle.exists()) return androidBundle
        val iosBundle = File(bundleDir, "ios/main.jsbundle.hbc")
        if (iosBundle.exists()) return iosBundle
        return null
    }

    /** Zip 解压（pure Java）。防 zip-slip：目标路径必须落在 targetDir 内。 */
    private fun unzip(zipFile: File, targetDir: File) {
        // Canonical paths resolve ".." segments and symlinks, so the containment check compares
        // real locations.
        val normalizedTarget = targetDir.canonicalPath
        ZipInputStream(FileInputStream(zipFile)).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val destFile = File(targetDir, entry.name)
                val normalizedDest = destFile.canonicalPath
                // Example: target /d/app-ota/7 and entry "../8/x" resolve to /d/app-ota/8/x, which
                // lies outside the target and throws; requiring the separator stops a sibling like
                // /d/app-ota/70 from passing as a prefix match.
                if (normalizedDest != normalizedTarget && !normalizedDest.startsWith(normalizedTarget + File.separator)) {
                    throw IOException("非法 zip entry 路径（zip-slip）: ${entry.name}")
                }
                if (entry.isDirectory) {
                    destFile.mkdirs()
                } else {
                    // Parent folders are created because a zip may list file entries without
                    // separate directory entries.
                    destFile.parentFile?.mkdirs()
                    // An existing file is overwritten, and copyTo reads only up to the end of the
                    // current entry.
                    FileOutputStream(destFile).use { fos ->
                        zis.copyTo(fos)
                    }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
    }

    /**
     * 按字节/秒节流复制。
     */
    private fun copyThrottled(
        input: InputStream,
        output: OutputStream,
        bytesPerSec: Int,
    ) {
        // Each read pulls at most 16 KiB, so the pause is recomputed at least once per 16 KiB.
        val buf = ByteArray(16 * 1024)
        var windowStartNanos = System.nanoTime()
        var windowBytes = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            output.write(buf, 0, n)
            windowBytes += n

            val elapsedNanos = System.nanoTime() - windowStartNanos
            // Example at 256 KiB/s: after 64 KiB the expected time is 250 ms; if only 50 ms have
            // passed, the loop sleeps 200 ms.
            val expectedNanos = windowBytes * 1_000_000_000L / bytesPerSec
            if (expectedNanos > elapsedNanos) {
                // Integer division truncates to whole milliseconds, so gaps under 1 ms sleep for
                // 0.
                val sleepMillis = (expectedNanos - elapsedNanos) / 1_000_000L
                try {
                    Thread.sleep(sleepMillis)
                } catch (_: InterruptedException) {
                    // The interrupt flag is restored and copying stops early; the truncated file
                    // then fails the caller's SHA-256 check.
                    Thread.currentThread().interrupt()
                    break
                }
            }
            // 每满 1 秒重置窗口，避免长时间累计误差
            if (elapsedNanos >= 1_000_000_000L) {
                windowStartNanos = System.nanoTime() // 重新建立窗口起点
                windowBytes = 0L
            }
        }
        // Flushing here pushes buffered bytes to the file before the caller closes it and hashes
        // it.
        output.flush()
    }

    /** 计算文件 SHA-256（十六进制小写）。 */
    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { fis ->
            val buf = ByteArray(8 * 1024)
            var n = fis.read(buf)
            // The loop ends when read returns -1 at end of file.
            while (n > 0) {
                digest.update(buf, 0, n)
                n = fis.read(buf)
            }
        }
        // Two lowercase hex digits per byte give 64 characters, matching the lowercased expected
        // value.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // ==================== JSON helpers ====================

    private fun readJson(root: File, fileName: String): JSONObject? {
        val file = File(root, fileName)
        // Missing and unparseable files both yield null, so callers treat a corrupt record as
        // absent.
        if (!file.exists()) return null
        return try {
            JSONObject(file.readText())
        } catch (_: Exception) {
            null
        }
    }

    private fun writeJson(root: File, fileName: String, json: JSONObject) {
        val file = File(root, fileName)
        // writeText replaces the whole file with the serialized record.
        file.writeText(json.toString())
    }

    /** 递归删除目录。 */
    private fun deleteDirectory(dir: File) {
        // Children are removed depth-first so the folder is empty by the time dir.delete() runs.
        if (!dir.exists()) return
        dir.listFiles()?.forEach { entry ->
            if (entry.isDirectory) deleteDirectory(entry) else entry.delete()
        }
        dir.delete()
    }
}
