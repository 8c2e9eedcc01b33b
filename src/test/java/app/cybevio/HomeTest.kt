/*
 * Exercises the home screen: its rows of horizontal rails, the hero area filled on focus,
 * long-click favorites and removals, and the screen each tile opens. Tiles live in a RecyclerView
 * rail nested in each row of the outer list. The helpers first find the row by title, then scroll
 * its rail and wait until the tile's view holder is laid out. Store is seeded before launch so
 * that rows such as Continue watching and Recently watched channels have content. One test
 * rewrites the served movie and show lists to force tile recycling, then restores them in finally.
 */
package app.cybevio

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {
    private fun rowTitles(a: HomeActivity) = Launch.rows(a, R.id.rows)

    /** The tile view [t] of the row titled [row]. */
    private fun tile(a: HomeActivity, row: String, t: Int): View {
        // indexOf gives -1 for a missing row title, and Launch.item then waits until it times out.
        val r = Launch.item(a, R.id.rows, rowTitles(a).indexOf(row))
        val rail = r.findViewById<RecyclerView>(R.id.rail)
        // Off-screen tiles have no view holder, so the rail is scrolled first and the test waits
        // for layout to create one.
        rail.scrollToPosition(t)
        var v: View? = null
        Launch.waitFor("tile $t") { v = rail.findViewHolderForAdapterPosition(t)?.itemView; v != null }
        return v!!
    }

    private fun tiles(a: HomeActivity, row: String): List<String> {
        val rail = Launch.item(a, R.id.rows, rowTitles(a).indexOf(row)).findViewById<RecyclerView>(R.id.rail)
        // Walks every tile of the rail. Each one must be scrolled to and laid out, because only
        // shown tiles have views to read.
        return (0 until rail.adapter!!.itemCount).map { i ->
            var v: View? = null
            rail.scrollToPosition(i)
            Launch.waitFor("tile $i") { v = rail.findViewHolderForAdapterPosition(i)?.itemView; v != null }
            // Joins a tile's shown texts with " | ", for example "★ | City Lights" for a favorite.
            Launch.texts(v!!).joinToString(" | ")
        }
    }

    @Test fun homeRowsHeroAndTiles() {
        Store.account = XtreamAccount(Stub.server, "demo", "demo123")
        // noteVod plus partial progress of 12 000 of 30 000 ms fill the Continue watching row.
        // noteWatched on channel 103 fills Recently watched channels.
        Store.noteVod(Channel("Fast Road", XtreamAccount(Stub.server, "demo", "demo123").movieUrl("201", "mp4"), "", vod = true))
        Store.saveProgress(XtreamAccount(Stub.server, "demo", "demo123").movieUrl("201", "mp4"), 12_000, 30_000)
        Store.noteWatched(XtreamAccount(Stub.server, "demo", "demo123").liveUrl("103", "ts"))
        val a = Launch.launcher() as HomeActivity
        // Rows appear after background loads. The status view hides and four rows exist once all
        // of them are in.
        Launch.waitFor("rows") { a.findViewById<View>(R.id.homeStatus).visibility == View.GONE && rowTitles(a).size == 4 }
        assertEquals(listOf("Continue watching", "Recently added movies", "Recently added shows",
            "Recently watched channels"), rowTitles(a))
        assertEquals(listOf("Laugh Hour", "Fast Road"), tiles(a, "Recently added movies"))
        assertEquals(listOf("City Lights"), tiles(a, "Recently added shows"))
        // The progress bar on the Continue watching tile shows because a partial position was
        // saved.
        assertEquals(View.VISIBLE, tile(a, "Continue watching", 0).findViewById<View>(R.id.prog).visibility)

        // Focus on a movie fills the hero with the provider's summary.
        tile(a, "Recently added movies", 1).requestFocus()
        // The hero plot starts empty and is filled once the summary for the focused movie loads.
        Launch.waitFor("hero plot") { a.findViewById<TextView>(R.id.heroPlot).text.isNotEmpty() }
        assertEquals("2019  •  Action  •  00:00:30  •  Rating 7.5", a.findViewById<TextView>(R.id.heroMeta).text.toString())
        assertEquals("Two drivers race across the desert.", a.findViewById<TextView>(R.id.heroPlot).text.toString())

        // Holding OK toggles a favourite, which gets its own row with the star.
        tile(a, "Recently added shows", 0).performLongClick()
        Launch.waitFor("favorites row") { rowTitles(a).contains("Favorites") }
        // A favorite appears in its own Favorites row, its tile text led by the star.
        assertEquals(listOf("★ | City Lights"), tiles(a, "Favorites"))

        // OK: series screen, movie details, or the player with the row as its queue.
        tile(a, "Recently added shows", 0).performClick()
        assertEquals(SeriesActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        tile(a, "Recently added movies", 0).performClick()
        // Tile 0 of Recently added movies is Laugh Hour, whose details open with vodId 202.
        assertEquals("202", shadowOf(a).nextStartedActivity.getStringExtra("vodId"))
        tile(a, "Recently watched channels", 0).performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(listOf("Sport Live"), Library.queue.map { it.name })

        // On Continue watching, holding OK offers to remove it.
        tile(a, "Continue watching", 0).performLongClick()
        // The removal is picked from the dialog's list by label prefix.
        Launch.choose("Remove from Continue watching")
        Launch.waitFor("no continue row") { !rowTitles(a).contains("Continue watching") }
    }

    @Test fun tileRecycledFromAnotherRowOpensItsOwnItem() {
        // 30 movies and 30 shows, newest first, so the rails recycle tiles through the shared pool.
        Stub.port   // starts the stand-in, which copies stubs/data into Stub.data
        // The app's data comes from these files in Stub.data, so overwriting them changes what it
        // loads. saved keeps the old texts for the finally block.
        val lists = listOf(File(Stub.data, "get_vod_streams.json"), File(Stub.data, "get_series.json"))
        val saved = lists.map { it.readText() }
        // The movie stream_id is 500 + i and added falls as i grows, so Movie 01 carries the
        // largest added value and comes first.
        lists[0].writeText((1..30).joinToString(",", "[", "]") { i ->
            """{"name":"Movie ${"%02d".format(i)}","stream_id":${500 + i},"added":"${1_700_000_000 - i}","category_id":"10"}""" })
        // Shows use series_id 600 + i and the same falling last_modified value.
        lists[1].writeText((1..30).joinToString(",", "[", "]") { i ->
            """{"name":"Show ${"%02d".format(i)}","series_id":${600 + i},"last_modified":"${1_700_000_000 - i}","category_id":"20"}""" })
        try {
            val a = Launch.signedIn() as HomeActivity
            Launch.waitFor("rows") { a.findViewById<View>(R.id.homeStatus).visibility == View.GONE }
            // Scrolling the movie rail to its last tile sends its earlier tile views to the shared
            // pool, where the show rail can take them up.
            tile(a, "Recently added movies", 29)
            // Tile 8 of the show rail is Show 09. A tile recycled from the movie rail must open
            // that show, not the movie it was first bound to.
            tile(a, "Recently added shows", 8).performClick()
            val next = shadowOf(a).nextStartedActivity
            assertEquals(SeriesActivity::class.java.name, next.component!!.className)
            assertEquals("Show 09", next.getStringExtra("name"))
        } finally { lists.forEachIndexed { i, f -> f.writeText(saved[i]) } }
    }

    @Test fun tabsSearchAndMenu() {
        val a = Launch.signedIn()
        a.findViewById<View>(R.id.tabMovies).performClick()
        // From home, a tab starts MainActivity with a "go" extra naming the section rather than
        // switching screens in place.
        assertEquals("movies", shadowOf(a).nextStartedActivity.getStringExtra("go"))
        a.findViewById<View>(R.id.tabSearch).performClick()
        // The search tab first asks which section to search. Picking Shows gives "search_shows".
        Launch.choose("Shows")
        assertEquals("search_shows", shadowOf(a).nextStartedActivity.getStringExtra("go"))
        // The menu key on home leads to MainActivity with the Settings dialog open, and
        // Launch.next follows that start.
        Launch.key(a, KeyEvent.KEYCODE_MENU)
        val main = Launch.next(a) as MainActivity
        assertTrue(Launch.dialogShows("Settings"))
        // The negative button dismisses Settings before the tab is tried on MainActivity.
        Launch.press(DialogInterface.BUTTON_NEGATIVE)
        // The search chooser opens the search box of that section once it is loaded.
        main.findViewById<View>(R.id.tabSearch).performClick()
        Launch.waitFor("search box") { Launch.dialogShows("Search") }
    }
}
