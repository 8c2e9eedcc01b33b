/*
 * Drives the Live TV, Movies and Shows browsing screen through clicks, then checks what its lists
 * show. Each test signs in, taps a home tab, follows the MainActivity that tab starts and waits
 * for the group list to fill. It then picks a group by title and reads the channel or poster list,
 * the favorites, the search rows and the activities that were launched. Rows are read as their
 * bound texts joined with " | ", so the expected strings carry counts and star marks in that form.
 */
package app.cybevio

import android.content.DialogInterface
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BrowseTest : AppTest() {
    /**
     * Clicking the tab starts MainActivity from home. The wait for more than four group rows
     * covers the background load before any test reads the lists.
     */
    private fun section(tab: Int): MainActivity {
        val home = Launch.signedIn()
        home.findViewById<View>(tab).performClick()
        val a = Launch.next(home) as MainActivity
        Launch.waitFor("lists") { Launch.rows(a, R.id.groups).size > 4 }
        return a
    }

    private fun group(a: MainActivity, title: String) {
        // Matches by prefix because the row text also holds a count, as in "News | 2". A title
        // that is not found gives -1, and Launch.item then waits until it times out.
        val i = Launch.rows(a, R.id.groups).indexOfFirst { it.startsWith(title) }
        Launch.item(a, R.id.groups, i).performClick()
        // Runs the posted main-thread work, so the list refreshed by the click is in place before
        // the caller reads it.
        Launch.idle()
    }

    @Test fun liveTvCategoriesGuideAndFavorites() {
        val a = section(R.id.tabLive)
        assertEquals(listOf("Favorites | 0", "Recently watched | 0", "Search…", "All channels | 4",
            "News | 2", "Sports | 1", "XXX Adult | 1"), Launch.rows(a, R.id.groups))
        group(a, "News")
        // The guide text arrives after the group click, so the test waits until the first channel
        // row carries its programme title.
        Launch.waitFor("guide") { Launch.rows(a, R.id.channels).firstOrNull()?.contains("Morning News") == true }
        assertEquals(2, Launch.rows(a, R.id.channels).size)
        assertTrue(Launch.rows(a, R.id.channels)[1].startsWith("World News"))

        // Playing the second row queues the whole group, with the queue index set to the clicked
        // row.
        Launch.item(a, R.id.channels, 1).performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(listOf("News One", "World News"), Library.queue.map { it.name })
        assertEquals(1, Library.queueIndex)

        // A long click toggles a favorite. The toast, the Favorites count and the star on the row
        // all change together.
        Launch.item(a, R.id.channels, 0).performLongClick()
        assertEquals("Added to favorites: News One", Launch.toast())
        assertEquals("Favorites | 1", Launch.rows(a, R.id.groups)[0])
        assertTrue(Launch.rows(a, R.id.channels)[0].endsWith("★"))
    }

    @Test fun moviesAndShowsGrids() {
        val a = section(R.id.tabMovies)
        assertEquals(listOf("Continue watching | 0", "Favorites | 0", "Recently added | 2", "Search…",
            "All movies | 3", "Action | 1", "Comedy | 2"), Launch.rows(a, R.id.groups))
        // Recently added lists Laugh Hour before Fast Road, so the long-clicked poster at 1 is
        // Fast Road, whose details open with vodId 201.
        group(a, "Recently added")
        assertEquals(listOf("Laugh Hour", "Fast Road"), Launch.rows(a, R.id.posters))
        Launch.item(a, R.id.posters, 1).performLongClick()
        assertEquals("Added to favorites: Fast Road", Launch.toast())
        assertEquals("Favorites | 1", Launch.rows(a, R.id.groups)[1])
        Launch.item(a, R.id.posters, 1).performClick()
        val details = shadowOf(a).nextStartedActivity
        assertEquals(MovieActivity::class.java.name, details.component!!.className)
        assertEquals("201", details.getStringExtra("vodId"))

        // Picking the search group opens a dialog. After typing, the Search row at index 3 shows
        // the query and its match count. The poster list holds only the match, starred because it
        // was made a favorite above.
        group(a, "Search…")
        Launch.fill(Launch.dialog(), "road")
        assertEquals("Search: road | 1", Launch.rows(a, R.id.groups)[3])
        assertEquals(listOf("★ | Fast Road"), Launch.rows(a, R.id.posters))

        // The Shows tab switches this same activity. The wait is for the All shows row because the
        // group rows are rebuilt.
        a.findViewById<View>(R.id.tabShows).performClick()
        Launch.waitFor("shows") { Launch.rows(a, R.id.groups).contains("All shows | 2") }
        assertEquals("Recently added | 1", Launch.rows(a, R.id.groups)[2])
        group(a, "All shows")
        assertEquals(listOf("City Lights", "Quiet Farm"), Launch.rows(a, R.id.posters))
        Launch.item(a, R.id.posters, 0).performClick()
        val series = shadowOf(a).nextStartedActivity
        assertEquals(SeriesActivity::class.java.name, series.component!!.className)
        assertEquals("301", series.getStringExtra("id"))
    }

    @Test fun searchMatchesNamesAndAnEmptyQueryClears() {
        val a = section(R.id.tabLive)
        group(a, "Search…")
        Launch.fill(Launch.dialog(), "NEWS")
        // The upper-case "NEWS" still finds both news channels, so name matching ignores case.
        assertEquals("Search: NEWS | 2", Launch.rows(a, R.id.groups)[2])
        assertEquals(listOf("News One", "World News"), Launch.rows(a, R.id.channels).map { it.substringBefore(" | ") })
        // The "Search" prefix also matches the relabelled "Search: NEWS" row. An empty query turns
        // it back into "Search…" and empties the channel list.
        group(a, "Search")
        Launch.fill(Launch.dialog(), "", button = DialogInterface.BUTTON_POSITIVE)
        assertEquals("Search…", Launch.rows(a, R.id.groups)[2])
        assertEquals(0, Launch.rows(a, R.id.channels).size)
    }
}
