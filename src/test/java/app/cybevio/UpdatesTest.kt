/*
 * Checks the update flow against the stub's update server: the daily automatic check, the manual
 * check from the menu, download and install, and replies that are refused or broken. serve
 * rewrites the version file that the stub serves from its copy of the data. restore puts the
 * shipped file back after each test, so the next test sees the default reply.
 */
package app.cybevio

import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class UpdatesTest : AppTest() {
    private val version get() = File(Stub.data, "updates/version.json")
    private val shipped = File("stubs/data/updates/version.json")

    /** What the update server answers from now on. */
    private fun serve(json: String) = version.writeText(json)

    @After fun restore() {
        shipped.copyTo(version, overwrite = true)
    }

    private fun checkNow(a: MainActivity) {
        Launch.key(a, KeyEvent.KEYCODE_MENU)
        Launch.choose("Check for updates")
    }

    @Test fun dailyCheckDownloadAndInstall() {
        // Reading the port makes sure the stub is serving updates before the launcher checks.
        Stub.port
        Launch.launcher(lastUpdateCheck = 0L)
        Launch.waitFor("update dialog") { Launch.dialogShows("Update available - 1.1") }
        assertTrue(Launch.dialogShows("Faster lists and a new guide."))
        assertTrue(Store.lastUpdateCheck > 0)
        Launch.press(DialogInterface.BUTTON_NEGATIVE)
        // Once a day: the next start doesn't ask again.
        Launch.launcher(lastUpdateCheck = null)
        // The pause gives a background check time to post a dialog before the test asserts that
        // none appeared.
        Thread.sleep(500); Launch.idle()
        assertTrue(!Launch.dialogShows("Update available - 1.1"))

        val b = Launch.launcher() as MainActivity
        checkNow(b)
        Launch.waitFor("update dialog") { Launch.dialogShows("Update available - 1.1") }
        Launch.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(Launch.dialogShows("Downloading update"))
        // The installer is an ACTION_VIEW of the downloaded apk through a content URI with read
        // permission granted, and the file in the cache is larger than 100 000 bytes.
        Launch.waitFor("installer") { shadowOf(b).peekNextStartedActivity() != null }
        val install = shadowOf(b).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://app.cybevio.files/updates/vyloratv.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(File(b.cacheDir, "updates/vyloratv.apk").length() > 100_000)
    }

    @Test fun upToDateAndRefusedReplies() {
        Stub.port
        val a = Launch.launcher() as MainActivity
        // A versionCode of 1 matches the running app, so the check reports that the app is up to
        // date.
        serve("""{"versionCode":1,"versionName":"1.0","apk":"https://updates.example/app/vyloratv.apk"}""")
        checkNow(a)
        Launch.waitFor("up to date") { Launch.toast() == "You're up to date (1.0)" }

        // An apk link over http is refused with the same message as a reply that isn't JSON.
        // ShadowToast.reset clears the earlier toast so that the next wait can't pass on it.
        serve("""{"versionCode":3,"versionName":"1.2","apk":"http://updates.example/app/vyloratv.apk"}""")
        checkNow(a)
        Launch.waitFor("refused") { Launch.toast() == "Couldn't check for updates: Unexpected reply from updates.example" }
        serve("<html>Service unavailable</html>")
        ShadowToast.reset()
        checkNow(a)
        Launch.waitFor("not json") { Launch.toast() == "Couldn't check for updates: Unexpected reply from updates.example" }

        // A 5 000-byte apk is offered and downloaded, then rejected as incomplete, and no
        // installer is started.
        File(Stub.data, "updates/small.apk").writeBytes(ByteArray(5_000))
        serve("""{"versionCode":3,"versionName":"1.2","apk":"https://updates.example/app/small.apk"}""")
        checkNow(a)
        Launch.waitFor("update dialog") { Launch.dialogShows("Update available - 1.2") }
        Launch.press(DialogInterface.BUTTON_POSITIVE)
        Launch.waitFor("incomplete") { Launch.toast() == "Update failed: The download looks incomplete" }
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
