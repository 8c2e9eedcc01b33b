/*
 * Tests the small HTTP page the setup screen serves for phones: sending a login or an M3U link,
 * downloading and restoring a backup, and opening the page from settings. The port is found by
 * probing 8080..8090 for a page that contains "Send to TV". Each request runs on its own thread
 * while waitFor keeps the main looper turning, so the app can act on the form while the request is
 * in flight. Replies are checked by the message text they contain.
 */
package app.cybevio

import android.view.KeyEvent
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneSetupTest : AppTest() {
    /** The phone page's port: the first of 8080..8090 that answers with it. */
    private fun page(): Int = (8080..8090).first { p ->
        try { call(p, "GET", "/").contains("Send to TV") } catch (_: Exception) { false }
    }

    private fun call(port: Int, method: String, path: String, form: Map<String, String>? = null): String {
        val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 2000; c.readTimeout = 5000
        if (form != null) {
            c.doOutput = true
            c.outputStream.use { o ->
                o.write(form.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray())
            }
        }
        // An error status makes inputStream throw, and disconnect runs either way.
        return try { c.inputStream.bufferedReader().readText() } finally { c.disconnect() }
    }

    /** Posts [form] and lets the app act on it. */
    private fun post(port: Int, path: String, form: Map<String, String>): String {
        var reply = ""
        // The request blocks, so it runs on its own thread. waitFor keeps the main looper turning
        // until that thread ends.
        val t = Thread { reply = call(port, "POST", path, form) }.apply { start() }
        Launch.waitFor("reply") { !t.isAlive }
        return reply
    }

    @Test fun postingALoginSignsIn() {
        val a = Launch.launcher()
        // An empty url alongside server, user and pass is handled as a login.
        val reply = post(page(), "/", mapOf("server" to Stub.server, "user" to "demo", "pass" to "demo123", "url" to ""))
        assertTrue(reply.contains("Sent! Look at your TV."))
        Launch.waitFor("channels") { Store.account != null && Launch.rows(a, R.id.channels).isNotEmpty() }
        assertEquals("demo", Store.account!!.user)
    }

    @Test fun postingAnM3uLinkOrNothing() {
        val a = Launch.launcher()
        val port = page()
        // With every field empty, the page replies with a hint instead of sending anything.
        assertTrue(post(port, "/", mapOf("server" to "", "user" to "", "url" to "")).contains(
            "Fill in the server and username, or paste an M3U link that starts with http://"))
        // A url alone is enough, and it is stored as playlistUrl.
        assertTrue(post(port, "/", mapOf("url" to Stub.url("/playlist.m3u"))).contains("Sent! Look at your TV."))
        Launch.waitFor("channels") { Launch.rows(a, R.id.channels).isNotEmpty() }
        assertEquals(Stub.url("/playlist.m3u"), Store.playlistUrl)
    }

    /** The key that the address shown on the TV carries (this machine has no LAN address to show). */
    private fun key(a: android.app.Activity) =
        (MainActivity::class.java.getDeclaredField("server").apply { isAccessible = true }.get(a) as SetupServer).key

    @Test fun backupAndRestore() {
        val a = Launch.launcher()
        val port = page()
        Store.toggleFav("http://tv.example/live/1.ts")
        Store.saveProgress("http://tv.example/movie/5.mp4", 60_000, 600_000)
        Store.pin = "1234"
        // Only a browser that opened the TV's address gets the backup, with its login.
        assertTrue(call(port, "GET", "/backup.json").contains("To download a backup, open the address shown on your TV."))
        // The backup is taken while the favorite, progress and PIN are set. All three are undone
        // afterwards so the restore can be checked.
        val backup = call(port, "GET", "/backup.json?k=" + key(a))
        Store.toggleFav("http://tv.example/live/1.ts")
        Store.clearProgress("http://tv.example/movie/5.mp4")
        Store.pin = null

        assertTrue(post(port, "/restore", mapOf("backup" to "not a backup")).contains(
            "That doesn't look like a Vylora TV backup file."))
        // The rejected input left Store untouched: the favorite is still off.
        assertFalse(Store.isFav("http://tv.example/live/1.ts"))
        assertTrue(post(port, "/restore", mapOf("backup" to backup)).contains("Backup restored. Look at your TV."))
        assertTrue(Store.isFav("http://tv.example/live/1.ts"))
        // Progress is a pair of saved position and length, in ms.
        assertEquals(60_000L to 600_000L, Store.progress("http://tv.example/movie/5.mp4"))
        assertEquals("1234", Store.pin)
        assertEquals("Backup restored", Launch.toast())
    }

    @Test fun settingsOpensThePhonePage() {
        val a = Launch.launcher()
        Launch.key(a, KeyEvent.KEYCODE_MENU)
        Launch.choose("Phone setup")
        // The address is the machine's LAN address; without one the page can't be reached from a phone.
        val ip = SetupServer.localIp()
        // Either branch passes, depending on whether the machine has a LAN address.
        if (ip == null) assertEquals("Couldn't start the phone page (is Wi-Fi connected?)", Launch.toast())
        else assertTrue(Launch.texts(Launch.dialog().window!!.decorView).any { it.contains("http://$ip:${page()}") })
    }
}
