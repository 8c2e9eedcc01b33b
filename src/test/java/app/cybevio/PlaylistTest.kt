/*
 * Adds an M3U link through the setup panel and checks what loads, what is kept for the next start
 * and which links are turned away. addLink clicks btnUrl on a fresh launcher activity and types
 * the link into the dialog that opens. Loading runs in the background, so the tests poll with
 * Launch.waitFor before they read any rows.
 */
package app.cybevio

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaylistTest : AppTest() {
    private fun addLink(link: String): MainActivity {
        val a = Launch.launcher() as MainActivity
        a.findViewById<View>(R.id.btnUrl).performClick()
        Launch.fill(Launch.dialog(), link)
        return a
    }

    @Test fun m3uLinkLoadsTheLiveSectionAndIsKept() {
        // Group rows read as name, bar, count. Three fixed rows and All channels come first, then
        // one row per group-title, and the channel that has none is counted under Other.
        val a = addLink(Stub.url("/playlist.m3u"))
        Launch.waitFor("channels") { Launch.rows(a, R.id.channels).isNotEmpty() }
        assertEquals(listOf("Favorites | 0", "Recently watched | 0", "Search…", "All channels | 3",
            "News, Daily | 1", "Sports | 1", "Other | 1"), Launch.rows(a, R.id.groups))
        val live = Library.live!!.items
        assertEquals(listOf("Channel One", "Sport Extra", "Music Box"), live.map { it.name })
        assertEquals(Stub.url("/logos/news.png"), live[0].poster)
        // Headers given in the playlist entry reach the Channel as a map from header name to
        // value.
        assertEquals(mapOf("User-Agent" to "StubPlayer/1.0", "Referer" to "http://portal.example/"), live[1].headers)
        assertEquals(Stub.url("/media/live.ts?ch=3"), live[2].url)
        assertEquals(mapOf("User-Agent" to "BoxAgent/2", "Referer" to "http://music.example/"), live[2].headers)
        // The next start shows the saved copy.
        val again = Launch.launcher()
        Launch.waitFor("saved channels") { Launch.rows(again, R.id.channels).isNotEmpty() }
        assertEquals(3, Library.live!!.items.size)
    }

    @Test fun linkWithoutHttpIsRefused() {
        val a = addLink("ftp://example.org/list.m3u")
        // Only the scheme is checked, and nothing is stored: Store.playlistUrl stays null and the
        // setup panel stays on screen.
        assertEquals("The link must start with http:// or https://", Launch.toast())
        assertNull(Store.playlistUrl)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.setupPanel).visibility)
    }

    @Test fun contentWithoutExtIsAnError() {
        addLink(Stub.url("/not-a-playlist.txt"))
        // Content that isn't an M3U playlist fails the load. The dialog then shows the download's
        // message followed by a hint.
        Launch.waitFor("error") { Launch.dialogShows("Couldn't load playlist") }
        assertTrue(Launch.dialogShows(
            "That link didn't return an M3U playlist\n\nCheck your login in Settings, or try again."))
    }
}
