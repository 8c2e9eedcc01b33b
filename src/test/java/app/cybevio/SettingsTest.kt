/*
 * Goes through the Live TV browser's settings menu: hiding categories behind the PIN, setting and
 * removing the PIN, buffering and the live format, resuming the last channel, refreshing, the
 * about box and switching to an M3U link. live signs in, opens the Live tab and waits until the
 * group list has loaded. settings opens the menu with the menu key and picks an entry by its text.
 * That text includes the current value, so the label a test passes has to change whenever a
 * setting does.
 */
package app.cybevio

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    /** The Live TV browser, signed in and loaded. */
    private fun live(): MainActivity {
        val home = Launch.signedIn()
        home.findViewById<View>(R.id.tabLive).performClick()
        val a = Launch.next(home) as MainActivity
        // Four rows are fixed (Favorites, Recently watched, Search and All channels), so a fifth
        // row means at least one category has arrived.
        Launch.waitFor("lists") { Launch.rows(a, R.id.groups).size > 4 }
        return a
    }

    private fun settings(a: MainActivity, item: String) {
        Launch.key(a, KeyEvent.KEYCODE_MENU)
        Launch.choose(item)
    }

    @Test fun hideCategoriesBehindThePin() {
        val a = live()
        // Setting Store.pin directly skips the PIN dialog, but the hide option still asks for the
        // PIN.
        Store.pin = "2468"
        settings(a, "Hide categories (Live TV)")
        Launch.fill(Launch.dialog(), "1111")
        assertEquals("Wrong PIN", Launch.toast())
        settings(a, "Hide categories (Live TV)")
        Launch.fill(Launch.dialog(), "2468")
        assertTrue(Launch.dialogShows("Tick the categories to hide"))
        Launch.press(DialogInterface.BUTTON_NEUTRAL)
        // The neutral button ticks the categories it takes as adult; one is ticked here, and the
        // choice still has to be saved.
        assertEquals("Ticked 1 adult categories - tap Save", Launch.toast())
        val list = Launch.dialog().listView
        // Clicking row 1 ticks one more category, so Sports joins the adult category in the saved
        // set.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        Launch.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(setOf("Sports", "XXX Adult"), Store.hidden("live"))
        // With those two hidden, All channels drops to 2 and only the News group is left.
        assertEquals(listOf("Favorites | 0", "Recently watched | 0", "Search…", "All channels | 2", "News | 2"),
            Launch.rows(a, R.id.groups))
        // Hidden channels stay out of the search and the home rows too.
        Launch.item(a, R.id.groups, 2).performClick()
        // The search row then shows the search term and its count of matches.
        Launch.fill(Launch.dialog(), "l")
        assertEquals("Search: l | 1", Launch.rows(a, R.id.groups)[2])
    }

    @Test fun parentalPin() {
        val a = live()
        settings(a, "Parental PIN: OFF")
        // Two digits and nine digits are both refused, and 4 digits is accepted.
        Launch.fill(Launch.dialog(), "12")
        assertEquals("Use 4 to 8 digits", Launch.toast())
        settings(a, "Parental PIN: OFF")
        Launch.fill(Launch.dialog(), "123456789")
        assertEquals("Use 4 to 8 digits", Launch.toast())
        settings(a, "Parental PIN: OFF")
        Launch.fill(Launch.dialog(), "1234")
        assertEquals("PIN set", Launch.toast())
        assertEquals("1234", Store.pin)
        // Changing or removing it asks for the current one first.
        settings(a, "Parental PIN: ON")
        Launch.fill(Launch.dialog(), "9999")
        assertEquals("Wrong PIN", Launch.toast())
        settings(a, "Parental PIN: ON")
        // The correct current PIN opens a second dialog, and leaving that one empty removes the
        // PIN.
        Launch.fill(Launch.dialog(), "1234")
        Launch.fill(Launch.dialog(), "")
        assertEquals("PIN removed", Launch.toast())
        assertNull(Store.pin)
    }

    @Test fun bufferingFormatResumeRefreshAndAbout() {
        val a = live()
        settings(a, "Buffering: Normal")
        // Choosing buffering switches it between normal and large without closing the dialog, so
        // the second choice switches it back before the negative button closes the dialog.
        assertEquals("Buffering: large", Launch.toast())
        assertEquals("large", Store.buffer)
        Launch.choose("Buffering: Large")
        assertEquals("normal", Store.buffer)
        Launch.press(DialogInterface.BUTTON_NEGATIVE)

        settings(a, "Live stream format: TS")
        // The test waits for Library.live to be set again before it checks that every live URL now
        // ends in .m3u8.
        assertEquals("Live format: M3U8", Launch.toast())
        Launch.waitFor("live list again") { Library.live != null }
        assertTrue(Library.live!!.items.all { it.url.endsWith(".m3u8") })

        settings(a, "Resume last live channel on start: OFF")
        // Choosing the entry turns Store.autoPlay on, and the negative button then closes the
        // dialog.
        assertTrue(Store.autoPlay)
        Launch.press(DialogInterface.BUTTON_NEGATIVE)
        // Opening row 1 plays World News, which makes it the last live channel watched.
        Launch.item(a, R.id.channels, 1).performClick()
        Launch.next(a)
        // The next start of the app opens the last live channel in the player.
        var top = Launch.launcher()
        // The launcher can open MainActivity, which then starts another activity. The loop follows
        // each started activity until a PlayerActivity is on top.
        Launch.waitFor("player") { (top as? MainActivity)?.let { m -> Launch.next(m)?.let { top = it } }; top is PlayerActivity }
        assertEquals("World News", Library.queue[Library.queueIndex].name)
        // In the M3U8 format the channel's stream is read through HLS: its tracks show.
        val p = top.findViewById<PlayerView>(R.id.playerView).player!!
        Launch.waitFor("hls tracks") { !p.currentTracks.isEmpty }
        assertNull(p.playerError)
        // autoPlay is turned off again so the next call to live lands in the browser instead of
        // the player.
        Store.autoPlay = false
        val main = live()

        settings(main, "Refresh lists now")
        // Refreshing drops the loaded lists at once. Movies stay unloaded while the live list
        // reloads.
        assertNull(Library.movies)
        Launch.waitFor("reloaded") { Library.live != null && Launch.rows(main, R.id.channels).isNotEmpty() }

        settings(main, "About Vylora TV")
        assertTrue(Launch.dialogShows("Version 1.0\ntvapp.example"))
        Launch.press(DialogInterface.BUTTON_POSITIVE)

        // Switching to an M3U link loads its three channels and forgets the Xtream login. The
        // change dialog then shows the saved link in its only text field.
        settings(main, "Use an M3U link instead")
        Launch.fill(Launch.dialog(), Stub.url("/playlist.m3u"))
        Launch.waitFor("playlist") { Library.live?.items?.size == 3 }
        assertNull(Store.account)
        settings(main, "Change M3U link")
        assertEquals(Stub.url("/playlist.m3u"), Launch.views(Launch.dialog().window!!.decorView)
            .filterIsInstance<android.widget.EditText>().single().text.toString())
    }
}
