/*
 * Opens HTTP connections that follow redirects by hand, and saves downloads through a temporary
 * file. open follows 3xx Location headers itself and resolves relative ones against the current
 * URL. It returns the connection only on 200; any other status disconnects and throws IOException.
 * downloadTo uses open and copies the whole body to dest plus ".tmp". It passes up to the first
 * 2048 bytes, decoded as UTF-8, to check, and replaces dest only when check returns null.
 */
package app.cybevio

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object Http {
    fun open(urlStr: String, connectMs: Int = 15000, readMs: Int = 30000): HttpURLConnection {
        var url = urlStr
        // first request plus up to 6 redirects
        repeat(7) {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = connectMs
                readTimeout = readMs
                setRequestProperty("User-Agent", Repo.DEFAULT_UA)
            }
            val code = c.responseCode
            if (code in 300..399) {
                val loc = c.getHeaderField("Location"); c.disconnect()
                if (loc == null) throw IOException("Bad redirect from server")
                url = URL(URL(url), loc).toString(); return@repeat
            }
            if (code == 200) return c
            c.disconnect()
            val msg = if (code == 401 || code == 403) "Server refused the request (HTTP $code)"
                      else "Server replied HTTP $code"
            throw IOException(msg)
        }
        // Reached only when all seven responses were redirects.
        throw IOException("Bad redirect from server")
    }

    /** Stream [urlStr] to [dest] on disk, then validate the first 2 KB. */
    fun downloadTo(urlStr: String, dest: File, check: (String) -> String?) {
        val conn = open(urlStr)
        try {
            val tmp = File(dest.parentFile, dest.name + ".tmp")
            conn.inputStream.use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
            val head = ByteArray(2048)
            val n = tmp.inputStream().use { input -> input.read(head) }
            // A file with no bytes gives check an empty string.
            val err = check(if (n > 0) String(head, 0, n, Charsets.UTF_8) else "")
            if (err != null) { tmp.delete(); throw IOException(err) }
            dest.delete()
            if (!tmp.renameTo(dest)) throw IOException("Couldn't save download")
        } finally { conn.disconnect() }
    }
}
