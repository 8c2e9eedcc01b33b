/*
 * Runs a minimal HTTP server on one background thread so a browser on the local network can send a
 * login, download a backup or restore one. start binds the first free port and loops on accept,
 * passing each connection to handle, one at a time. handle reads the request line and headers,
 * then serves the backup only when the query carries the matching key. Otherwise it parses any
 * POST form to call restore or onSaved, and answers with the HTML page. The running flag and
 * socket are shared between the caller of start and stop and the accept thread.
 */
package app.cybevio

import java.io.BufferedInputStream
import java.io.IOException
import java.math.BigInteger
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Collections

/** Tiny in-app web server (first free port of 8080..8090) so the IPTV login can be typed
 *  from a phone browser on the same network instead of the remote. Also serves backup and restore. */
class SetupServer(private val backup: () -> String = { "" },
                  private val restore: (String) -> Boolean = { false },
                  private val onSaved: (Setup) -> Unit) {
    // Null until start binds a port; stop closes it to unblock accept.
    private var socket: ServerSocket? = null
    // Written by stop on the caller's thread and read by the accept loop, hence volatile.
    @Volatile private var running = false
    // Stays 0 until start succeeds, so read it only after start returns true.
    var port: Int = 0
        private set
    /** Carried by the address that the TV shows: only a browser that opened it gets the backup. */
    val key: String = BigInteger(40, SecureRandom()).toString(36)

    // Returns false when all eleven ports from 8080 to 8090 fail to bind; the loop stops at the
    // first port that binds.
    fun start(): Boolean {
        // try 8080, 8081, ... so it works even if 8080 is taken
        for (p in 8080..8090) {
            try { socket = ServerSocket(p); port = p; break } catch (_: IOException) {}
        }
        val s = socket ?: return false
        running = true
        Thread {
            while (running) {
                // stop closes the socket, so accept throws and the loop ends because running is
                // already false; errors from a single request are swallowed and serving continues.
                try { val c = s.accept(); handle(c) } catch (_: Exception) { if (!running) break }
            }
        }.apply { isDaemon = true }.start()
        return true
    }

    // running is cleared before closing so the accept thread treats the resulting exception as
    // shutdown.
    fun stop() { running = false; try { socket?.close() } catch (_: Exception) {} }

    private fun handle(c: Socket) {
        c.use {
            // Without this timeout, a client that sends nothing would block the only accept thread
            // indefinitely.
            it.soTimeout = 8000
            val input = BufferedInputStream(it.getInputStream())
            // Reads raw bytes from the same buffered stream so the POST body after the headers is
            // still there for the body read below.
            fun readLine(): String? {
                val sb = StringBuilder()
                while (true) {
                    val ch = input.read()
                    // At end of stream a partial line is still returned, and null only when
                    // nothing was read.
                    if (ch < 0) return if (sb.isEmpty()) null else sb.toString()
                    if (ch == '\n'.code) return sb.toString().trimEnd('\r')
                    sb.append(ch.toChar())
                }
            }
            val first = readLine() ?: return
            val parts = first.split(" ")
            val method = parts.getOrNull(0) ?: ""
            val path = (parts.getOrNull(1) ?: "").substringBefore('?')
            // For "GET /backup.json?k=abc HTTP/1.1", path is "/backup.json" and paired is true
            // only if "k=abc" exactly matches one &-separated query item.
            val paired = (parts.getOrNull(1) ?: "").substringAfter('?', "").split('&').contains("k=$key")
            var clen = 0
            while (true) {
                val h = readLine() ?: break
                if (h.isEmpty()) break
                if (h.startsWith("Content-Length:", ignoreCase = true))
                    // 15 is the length of "Content-Length:", so the value follows it; an
                    // unparsable value leaves clen at 0.
                    clen = h.substring(15).trim().toIntOrNull() ?: 0
            }

            // Always answers 200; extra must end in "\r\n" to stay a separate header line.
            fun reply(ctype: String, body: ByteArray, extra: String = "") {
                val head = "HTTP/1.1 200 OK\r\nContent-Type: $ctype\r\nContent-Length: ${body.size}\r\n$extra" +
                        "Connection: close\r\n\r\n"
                val os = it.getOutputStream(); os.write(head.toByteArray()); os.write(body); os.flush()
            }

            // Without the key, this request falls through to the HTML page instead.
            if (method == "GET" && path == "/backup.json" && paired) {
                val data = backup().toByteArray()
                reply("application/json; charset=utf-8", data,
                    "Content-Disposition: attachment; filename=\"vyloratv-backup.json\"\r\n")
                return
            }

            var msg = ""
            if (method == "POST") {
                // A negative or missing length gives an empty body, and the size is capped at
                // 4,000,000 bytes.
                val buf = ByteArray(clen.coerceIn(0, 4_000_000))
                var read = 0
                // A single read may return fewer bytes, so it loops; early end of stream leaves a
                // shorter body.
                while (read < buf.size) { val n = input.read(buf, read, buf.size - read); if (n < 0) break; read += n }
                val form = HashMap<String, String>()
                for (pair in String(buf, 0, read).split("&")) {
                    val eq = pair.indexOf('=')
                    // Pairs with no '=' or an empty name are skipped, a repeated name keeps its
                    // last value, and only values are decoded ('+' becomes a space).
                    if (eq > 0) form[pair.substring(0, eq)] = URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
                }
                if (path == "/restore") {
                    msg = if (restore((form["backup"] ?: "").trim()))
                        "<p class=ok>Backup restored. Look at your TV.</p>"
                    else "<p class=err>That doesn't look like a Vylora TV backup file.</p>"
                } else {
                    val server = form["server"]?.trim().orEmpty()
                    val user = form["user"]?.trim().orEmpty()
                    val url = form["url"]?.trim().orEmpty()
                    when {
                        // A filled server and username win over an M3U link when both are sent;
                        // the password may be empty.
                        server.isNotEmpty() && user.isNotEmpty() -> {
                            onSaved(Setup(XtreamAccount(server, user, form["pass"]?.trim().orEmpty()), null))
                            msg = "<p class=ok>Sent! Look at your TV.</p>"
                        }
                        url.startsWith("http://") || url.startsWith("https://") -> {
                            onSaved(Setup(null, url)); msg = "<p class=ok>Sent! Look at your TV.</p>"
                        }
                        else -> msg = "<p class=err>Fill in the server and username, or paste an M3U link that starts with http://</p>"
                    }
                }
            }
            // GET requests on other paths get the page with an empty message, and every POST gets
            // it with the result.
            reply("text/html; charset=utf-8", page(msg, paired).toByteArray())
        }
    }

    // msg is inserted unescaped, and the download link carries the key only for a paired browser.
    private fun page(msg: String, paired: Boolean) = """<!doctype html><html><head><meta charset=utf-8>
<meta name=viewport content="width=device-width,initial-scale=1"><title>Vylora TV</title>
<style>body{font-family:sans-serif;background:#0E1621;color:#F2F5F9;padding:20px;max-width:520px;margin:auto}
input,textarea{width:100%;box-sizing:border-box;padding:12px;margin:6px 0 14px;border-radius:8px;border:1px solid #345;background:#16222F;color:#fff;font-size:16px}
button,.btn{display:block;text-align:center;text-decoration:none;width:100%;box-sizing:border-box;padding:14px;border:0;border-radius:8px;background:linear-gradient(90deg,#12c4f0,#8a2be2);color:#fff;font-size:17px}
.ok{color:#5FE08A}.err{color:#FF7B7B}h3{margin-top:28px;color:#8FA1B5}hr{border:0;border-top:1px solid #345;margin:30px 0}</style></head><body>
<h2>Vylora TV</h2>$msg
<form method=post><h3>Xtream Codes login</h3>
<label>Server</label><input name=server placeholder="provider.example.com:8080" autocapitalize=off>
<label>Username</label><input name=user autocapitalize=off><label>Password</label><input name=pass autocapitalize=off>
<h3>or an M3U link (live TV only)</h3><input name=url placeholder="http://..." autocapitalize=off>
<button>Send to TV</button></form>
<hr><h3>Backup and restore</h3>
${if (paired) "<p><a class=btn href=\"/backup.json?k=$key\" download=\"vyloratv-backup.json\">Download backup</a></p>"
    else "<p class=err>To download a backup, open the address shown on your TV.</p>"}
<p style="color:#8FA1B5;font-size:13px">Contains your favorites, progress, settings and login. Keep it private.</p>
<form method=post action=/restore><label>Choose a backup file</label><input type=file id=f accept=".json,application/json">
<textarea id=b name=backup rows=3 placeholder="...or paste the backup text here"></textarea><button>Restore backup</button></form>
<script>document.getElementById('f').onchange=function(e){var r=new FileReader();r.onload=function(){document.getElementById('b').value=r.result};r.readAsText(e.target.files[0])}</script>
</body></html>"""

    companion object {
        /**
         * Returns the first non-loopback, site-local IPv4 address in interface order, or null when
         * none exists or enumeration throws.
         */
        fun localIp(): String? = try {
            Collections.list(NetworkInterface.getNetworkInterfaces()).flatMap {
                Collections.list(it.inetAddresses)
            }.firstOrNull { !it.isLoopbackAddress && it is Inet4Address && it.isSiteLocalAddress }?.hostAddress
        } catch (_: Exception) { null }
    }
}
