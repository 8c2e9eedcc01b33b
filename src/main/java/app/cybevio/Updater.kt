package app.cybevio

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Self-updater: asks the update server whether a newer build exists, downloads the
 * APK, and hands it to the system installer.
 */
object Updater {

    const val VERSION_URL = "https://updates.example/app/version.json"

    class Info(val code: Long, val name: String, val apk: String, val notes: String)

    @Suppress("DEPRECATION")
    fun installedCode(ctx: Context): Long =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode.toLong()

    fun installedName(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""

    /** Parses version.json; null when it is malformed or the APK link is not HTTPS. */
    fun parse(text: String): Info? = try {
        val j = JSONObject(text)
        val apk = j.optString("apk")
        // Refuse anything that is not served over HTTPS.
        if (!apk.startsWith("https://")) null
        else Info(j.optLong("versionCode", 0), j.optString("versionName"), apk, j.optString("notes"))
    } catch (_: JSONException) { null }

    /** Null if we are already current. Throws IOException on a network problem. */
    fun check(ctx: Context): Info? {
        val conn = Http.open(VERSION_URL, connectMs = 8_000, readMs = 8_000)
        val text = try {
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
        val info = parse(text) ?: throw IOException("Unexpected reply from updates.example")
        return if (info.code > installedCode(ctx)) info else null
    }

    /** Downloads the APK, reporting progress 0..100, and returns the file. */
    fun download(ctx: Context, info: Info, onProgress: (Int) -> Unit): File {
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        val out = File(dir, "vyloratv.apk")

        val conn = Http.open(info.apk, connectMs = 15_000, readMs = 60_000)
        try {
            val total = conn.contentLength.toLong()
            conn.inputStream.use { input ->
                out.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    var lastPct = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        if (total > 0) {
                            val pct = (done * 100 / total).toInt()
                            if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                        }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
        if (out.length() < 100_000) {
            out.delete()
            throw IOException("The download looks incomplete")
        }
        return out
    }

    /** Hands the downloaded APK to the system installer. */
    fun install(ctx: Context, apk: File) {
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", apk)
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
