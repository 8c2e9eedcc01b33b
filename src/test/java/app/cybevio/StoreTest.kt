/*
 * Exercises Store directly on the Robolectric application: progress thresholds, recents, continue
 * watching, logins, favorites, backups and the cache of Xtream replies. Most checks write through
 * one Store method and read back through another. One check runs Store.init again to show that the
 * data survives a reload from storage.
 */
package app.cybevio

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The stored state's rules: progress, recents, continue watching, logins, backups, cached lists. */
class StoreTest : AppTest() {
    @Test fun progressThresholds() {
        // With a length of 600 s, a position of 10 s is not resumable but 10.001 s is, so the
        // limit is strictly above 10 s. At 570 s of 600 s the title counts as finished and is no
        // longer resumable.
        Store.saveProgress("u", 10_000, 600_000)
        assertFalse(Store.isResumable("u"))
        Store.saveProgress("u", 10_001, 600_000)
        assertTrue(Store.isResumable("u"))
        Store.saveProgress("u", 570_000, 600_000)
        assertTrue(Store.isFinished("u")); assertFalse(Store.isResumable("u"))
        // With a length of 0 the position alone makes the title resumable, and it is not finished.
        Store.saveProgress("u", 20_000, 0)
        assertTrue(Store.isResumable("u")); assertFalse(Store.isFinished("u"))
        assertFalse(Store.isResumable("never"))
    }

    @Test fun recentsAndContinueWatching() {
        // That is 32 live channels plus channel 5 again in the other format. The list keeps 30,
        // newest first, and stableKey merges 5.ts and 5.m3u8 into one entry stored without the
        // extension.
        for (i in 1..32) Store.noteWatched("http://h/live/$i.ts")
        Store.noteWatched("http://h/live/5.m3u8")
        assertEquals(30, Store.recentUrls().size)
        assertEquals(listOf("http://h/live/5", "http://h/live/32"), Store.recentUrls().take(2))
        assertEquals("http://h/live/5", Store.lastUrl)

        val movie = Channel("M", "http://h/movie/1.mp4", "", vod = true)
        val ep = Channel("E", "http://h/series/2.mp4", "", vod = true, episode = true)
        // Watching the movie a second time doesn't add it twice. The lists are split by the
        // episode flag, and an entry appears only once it has saved progress.
        Store.noteVod(movie); Store.noteVod(ep); Store.noteVod(movie)
        Store.saveProgress(movie.url, 60_000, 600_000)
        assertEquals(listOf("M"), Store.continueList(false).map { it.name })
        assertEquals(emptyList<Channel>(), Store.continueList(true))
        Store.saveProgress(ep.url, 60_000, 600_000)
        // Running init again reloads from storage, so the continue lists must survive it.
        Store.init(RuntimeEnvironment.getApplication())
        assertEquals(listOf("E"), Store.continueList(true).map { it.name })
        assertTrue(Store.continueList(false).single().vod)
        // removeContinue also clears the saved progress.
        Store.removeContinue(movie.url)
        assertEquals(emptyList<Channel>(), Store.continueList(false))
        assertNull(Store.progress(movie.url))
    }

    @Test fun loginsFavoritesAndBackups() {
        val a = XtreamAccount("a.example", "u", "p", "A")
        val b = XtreamAccount("b.example", "u", "p", "B")
        // Each account that is set is added to the list, and setting null falls back to the first
        // saved one. Removing the only account leaves none.
        Store.account = a; Store.account = b
        assertEquals(listOf("A", "B"), Store.accounts().map { it.name })
        Store.account = null
        assertEquals("A", Store.account?.name)
        Store.removeAccount(a)
        assertNull(Store.account)
        assertEquals(emptyList<XtreamAccount>(), Store.accounts())

        // toggleFav returns the new state, and favorites match across formats through stableKey.
        // Series favorites are a separate set keyed by id.
        assertTrue(Store.toggleFav("http://h/live/1.ts"))
        assertTrue(Store.isFav("http://h/live/1.m3u8"))
        assertFalse(Store.isFavSeries("http://h/live/1"))
        assertTrue(Store.toggleFavSeries("7")); assertFalse(Store.toggleFavSeries("7"))

        Store.liveExt = "m3u8"
        // The export is taken while the format is m3u8. A backup from another app, or text that
        // isn't JSON, is refused and leaves the settings alone. Importing the export restores the
        // format and the favorite, and clears the PIN that was set after the export was taken.
        val backup = Store.exportJson()
        assertFalse(Store.importJson("""{"app":"other","settings":{}}"""))
        assertFalse(Store.importJson("not json"))
        assertEquals("m3u8", Store.liveExt)
        Store.liveExt = "ts"; Store.toggleFav("http://h/live/1.ts"); Store.pin = "1234"
        assertTrue(Store.importJson(backup))
        assertEquals("m3u8", Store.liveExt)
        assertTrue(Store.isFav("http://h/live/1.ts"))
        assertNull(Store.pin)
    }

    @Test fun cachedListsOutliveTheServer() {
        val ctx = RuntimeEnvironment.getApplication()
        val good = XtreamAccount(Stub.server, "demo", "demo123")
        // Copying the first account's cached replies under the other account's id, and giving one
        // of them a modified time of 0, shows that the cached copy is still served when the server
        // doesn't answer, however old it is.
        assertEquals(4, Xtream.loadLive(ctx, good, "ts").items.size)
        // With the server gone, the cached reply is still served; without one the error shows.
        val gone = XtreamAccount("127.0.0.1:9", "demo", "demo123")
        File(ctx.filesDir, "xt_${good.id}_get_live_streams.json").copyTo(File(ctx.filesDir, "xt_${gone.id}_get_live_streams.json"))
        File(ctx.filesDir, "xt_${good.id}_get_live_categories.json").copyTo(File(ctx.filesDir, "xt_${gone.id}_get_live_categories.json"))
        File(ctx.filesDir, "xt_${gone.id}_get_live_streams.json").setLastModified(0)
        assertEquals(4, Xtream.loadLive(ctx, gone, "ts").items.size)
        // Movies were never cached for that account, so the failed request surfaces as an
        // IOException.
        try { Xtream.loadMovies(ctx, gone); throw AssertionError("no error") } catch (_: java.io.IOException) {}
        // clearCache deletes every file whose name starts with xt_.
        Xtream.clearCache(ctx)
        assertEquals(emptyList<String>(), ctx.filesDir.list()!!.filter { it.startsWith("xt_") })
    }
}
