/*
 * Checks the movie details and series screens: their summary text, play and resume buttons,
 * favorites, and the queue they hand to the player. Movie tests open MovieActivity the way the
 * movie grid does and wait until the plot leaves its loading text. The series test starts
 * SeriesActivity directly and waits for episode rows. Progress saved in Store drives the resume
 * label, the watched marks and which season opens first, so it is written before the screen is
 * opened or reopened.
 */
package app.cybevio

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class DetailsTest : AppTest() {
    /**
     * A getter, so every use builds the account from the current Stub.server.
     */
    private val acct get() = XtreamAccount(Stub.server, "demo", "demo123")

    /** The details screen of movie [id], opened as the movie grid opens it. */
    private fun movie(id: String, name: String): MovieActivity {
        val home = Launch.signedIn()
        // The poster and vodId travel on the Channel, and Launch.next follows the intent that open
        // started from home.
        MovieActivity.open(home, Channel(name, acct.movieUrl(id, "mp4"), "Action", poster = Stub.url("/posters/fast.png"), vod = true, vodId = id))
        return Launch.next(home) as MovieActivity
    }

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test fun movieDetailsPlayResumeAndFavorite() {
        val a = movie("201", "Fast Road")
        // The plot shows "Loading details…" until the summary load completes, so any other text
        // means the details arrived.
        Launch.waitFor("summary") { text(a, R.id.plot) != "Loading details…" }
        assertEquals("Fast Road", text(a, R.id.title))
        // The meta line joins year, genre, duration and rating with " • ".
        assertEquals("2019  •  Action  •  00:00:30  •  Rating 7.5", text(a, R.id.meta))
        assertEquals("Two drivers race across the desert.", text(a, R.id.plot))
        assertEquals("Play", text(a, R.id.btnPlay))
        // Start over stays hidden while no progress is saved.
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnStart).visibility)

        a.findViewById<Button>(R.id.btnPlay).performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(listOf(acct.movieUrl("201", "mp4")), Library.queue.map { it.url })

        // After watching part of it: Resume at the saved time, and Start over.
        Store.saveProgress(acct.movieUrl("201", "mp4"), 75_000, 1_800_000)
        // The favorite click also refreshes the buttons. That is when the saved 75 000 ms shows as
        // "Resume 1:15": 75 seconds is one minute fifteen.
        a.findViewById<Button>(R.id.btnFav).performClick()
        assertEquals("Added to favorites", Launch.toast())
        assertEquals("Resume 1:15", text(a, R.id.btnPlay))
        assertEquals("Remove favorite", text(a, R.id.btnFav))
        // Start over clears the saved progress for the movie URL.
        a.findViewById<Button>(R.id.btnStart).performClick()
        assertEquals(null, Store.progress(acct.movieUrl("201", "mp4")))
    }

    @Test fun movieWithoutDescription() {
        val a = movie("203", "Old Classic")
        Launch.waitFor("summary") { text(a, R.id.plot) != "Loading details…" }
        // An empty description falls back to a fixed sentence.
        assertEquals("No description available.", text(a, R.id.plot))
    }

    @Test fun seriesSeasonsEpisodesMarksAndQueue() {
        val home = Launch.signedIn()
        // Episode 3001, saved at its full 600 000 ms, counts as finished (✓). Episode 3002, at 125
        // 000 of 1 500 000 ms, shows "stopped at 2:05".
        Store.saveProgress(acct.episodeUrl("3001", "mp4"), 600_000, 600_000)
        Store.saveProgress(acct.episodeUrl("3002", "mp4"), 125_000, 1_500_000)
        home.startActivity(Intent(home, SeriesActivity::class.java).putExtra("id", "301").putExtra("name", "City Lights"))
        val a = Launch.next(home) as SeriesActivity
        Launch.waitFor("episodes") { Launch.rows(a, R.id.episodes).isNotEmpty() }
        assertEquals(listOf("Season 1 | 2", "Season 2 | 1"), Launch.rows(a, R.id.seasons))
        // Episode rows show number, title, length and then a watched mark or the stop time, joined
        // with " | ".
        assertEquals(listOf("1.  Arrival | 10 min | ✓", "2.  The Job | stopped at 2:05"), Launch.rows(a, R.id.episodes))
        assertEquals("Life in a big city, one night at a time.", text(a, R.id.plot))

        // Season 1 is all finished once episode 2 is: it opens on season 2.
        Store.saveProgress(acct.episodeUrl("3002", "mp4"), 1_500_000, 1_500_000)
        // A new SeriesActivity is started so the season choice is made again from the updated
        // progress.
        a.startActivity(Intent(a, SeriesActivity::class.java).putExtra("id", "301").putExtra("name", "City Lights"))
        val b = Launch.next(a) as SeriesActivity
        Launch.waitFor("episodes") { Launch.rows(b, R.id.episodes).isNotEmpty() }
        assertEquals(listOf("1.  New Year | 22 min"), Launch.rows(b, R.id.episodes))
        // Playing an episode queues every episode of every season in order, so S02E01 sits at
        // index 2.
        Launch.item(b, R.id.episodes, 0).performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
        assertEquals(listOf("City Lights  S01E01", "City Lights  S01E02", "City Lights  S02E01"), Library.queue.map { it.name })
        assertEquals(2, Library.queueIndex)
        assertTrue(Library.queue.all { it.vod && it.episode })

        // The menu key toggles the show's favorite, which appears as a star after the title.
        Launch.key(b, KeyEvent.KEYCODE_MENU)
        assertEquals("City Lights  ★", text(b, R.id.title))
        assertTrue(Store.isFavSeries("301"))

        // A percent sign in the show's name is plain text.
        b.startActivity(Intent(b, SeriesActivity::class.java).putExtra("id", "302").putExtra("name", "100% Farm"))
        val c = Launch.next(b) as SeriesActivity
        Launch.waitFor("episodes") { Launch.rows(c, R.id.episodes).isNotEmpty() }
        Launch.item(c, R.id.episodes, 0).performClick()
        // The queued name appends the season and episode code after two spaces, as in the City
        // Lights names above.
        assertEquals(listOf("100% Farm  S01E01"), Library.queue.map { it.name })
    }
}
