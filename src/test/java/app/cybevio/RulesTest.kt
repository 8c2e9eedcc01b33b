/*
 * Checks the parsing and naming helpers on plain JVM code, without starting any activity. Each
 * test feeds in a literal reply or input and asserts on the parsed objects, so every expected
 * value here fixes a rule the app keeps. Only downloadsAndRefusals goes over the network, to the
 * stub server.
 */
package app.cybevio

import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parsing and naming rules the jobs rest on. */
class RulesTest {
    @Test fun loginReplies() {
        // checkLogin returns null on success and a message otherwise. auth must be 1, and a
        // missing status passes, while any other status is quoted back. A reply that isn't JSON
        // gets a message about the kind of server.
        assertNull(Xtream.checkLogin("""{"user_info":{"auth":1,"status":"Active"}}"""))
        assertNull(Xtream.checkLogin("""{"user_info":{"auth":1}}"""))
        assertEquals("Wrong username or password.", Xtream.checkLogin("""{"user_info":{"auth":0}}"""))
        assertEquals("Wrong username or password.", Xtream.checkLogin("""{"user_info":{"status":"Active"}}"""))
        assertEquals("Your account status is \"Expired\".", Xtream.checkLogin("""{"user_info":{"auth":1,"status":"Expired"}}"""))
        assertTrue(Xtream.checkLogin("<html>nginx</html>")!!.startsWith("That server didn't answer like an Xtream Codes server."))
    }

    @Test fun catalogueParsing() {
        val acct = XtreamAccount("tv.example:8080", "u", "p w")
        // Categories keep the order in which their ids first appear but take the last name given
        // for a repeated id, so id 2 stays first and reads B2. A null name becomes Other.
        val cats = Xtream.parseCategories(JSONArray("""[{"category_id":"2","category_name":"B"},{"category_id":"1","category_name":null},{"category_id":"2","category_name":"B2"}]"""))
        assertEquals(linkedMapOf("2" to "B2", "1" to "Other"), cats)
        val live = Xtream.parseLive(JSONArray("""[{"name":"One","stream_id":7,"category_id":"1","stream_icon":""},
            {"name":"No id"},{"name":"","stream_id":8,"category_id":"9"},{"name":"Two","stream_id":9,"category_id":"2"}]"""), cats, acct, "m3u8")
        // Entries without a stream_id are dropped, and an empty name becomes Channel plus the id,
        // which leaves One, Channel 8 and Two.
        assertEquals(listOf("One", "Channel 8", "Two"), live.items.map { it.name })
        // The password is percent-encoded in the URL path, so p w becomes p%20w, and the extension
        // passed in, m3u8, ends the live URL.
        assertEquals("http://tv.example:8080/live/u/p%20w/7.m3u8", live.items[0].url)
        assertEquals(listOf("B2", "Other"), live.groups.keys.toList())
        // An empty stream_icon gives no poster, and the stream id is kept as vodId.
        assertNull(live.items[0].poster)
        assertEquals("7", live.items[0].vodId)
        val movies = Xtream.parseMovies(JSONArray("""[{"name":"M","stream_id":3,"added":"17","container_extension":"mkv"},{"stream_id":4,"added":null}]"""), cats, acct)
        // container_extension sets the movie file's extension, and mp4 is used when it is missing.
        // A null added reads as 0.
        assertEquals(listOf("http://tv.example:8080/movie/u/p%20w/3.mkv", "http://tv.example:8080/movie/u/p%20w/4.mp4"), movies.items.map { it.url })
        assertEquals(listOf(17L, 0L), movies.items.map { it.added })
        assertTrue(movies.items.all { it.vod && !it.episode })
    }

    @Test fun seriesInfoShapes() {
        // Episodes can arrive as an object keyed by season, and a key that isn't a number falls
        // back to the episode's own season field. The result is sorted by season: key 1 gives a,
        // key 2 gives b, and key x with season 3 gives c. The second entry under key 1 has no id
        // and is left out.
        val byKey = Xtream.parseSeriesInfo("""{"info":{"plot":"P","cover":""},"episodes":{"2":[{"id":"b","episode_num":1}],
            "x":[{"id":"c","episode_num":2,"season":3}],"1":[{"id":"a","episode_num":2,"info":{"duration_secs":90,"movie_image":"i"}},{"episode_num":3}]}}""")
        assertEquals(listOf("a", "b", "c"), byKey.episodes.map { it.id })
        assertEquals(listOf(1, 2, 3), byKey.episodes.map { it.season })
        // duration_secs is read from the episode's info, ext defaults to mp4, and an empty cover
        // becomes null.
        assertEquals(90, byKey.episodes[0].durSecs)
        assertEquals("mp4", byKey.episodes[0].ext)
        assertNull(byKey.cover)
        // When episodes come as a list, an inner list's 1-based position gives its season, while a
        // bare object uses its own season field, which gives 1, 2 and 5.
        val byList = Xtream.parseSeriesInfo("""{"episodes":[[{"id":"a","episode_num":1}],[{"id":"b","episode_num":1}],{"id":"c","season":5}]}""")
        assertEquals(listOf(1, 2, 5), byList.episodes.map { it.season })
        // Text that isn't JSON fails with an IOException that carries a message meant for the
        // user.
        try { Xtream.parseSeriesInfo("nope"); throw AssertionError("no error") }
        catch (e: java.io.IOException) { assertEquals("Couldn't read the episode list", e.message) }
    }

    @Test fun vodSummaryAndGuide() {
        // The summary is the year from releaseDate and the genre, then a blank line and the text.
        // A rating of "0" is not shown, and description is used when plot is empty.
        assertEquals("2019  •  Drama\n\nA plot", Xtream.parseVodSummary("""{"info":{"releaseDate":"2019-05-01","genre":"Drama","rating":"0","plot":"","description":"A plot"}}"""))
        // An info array in place of an object yields an empty summary.
        assertEquals("", Xtream.parseVodSummary("""{"info":[]}"""))
        // Titles come base64-encoded, padding or not; times as timestamps or UTC text.
        val epg = Xtream.parseEpg("""{"epg_listings":[{"title":"TGF0ZXI","start":"2024-01-01 01:00:00","end":"2024-01-01 02:00:00"},
            {"title":"Tm93","start_timestamp":"100","stop_timestamp":"200"},{"title":"RW5kbGVzcw==","start_timestamp":"50"}]}""")
        // Two of the three listings remain, sorted by start. The 100 to 200 one comes first,
        // followed by the one with text times, whose start of 01:00 on 1 January 2024, read as
        // UTC, is 1704070800.
        assertEquals(listOf("Now", "Later"), epg.map { it.title })
        assertEquals(1704070800L, epg[1].start)
        // At second 150 the 100 to 200 listing is on and the other one follows. At second 10
        // nothing is on yet, so now is null and next is the earliest listing.
        val (now, next) = Xtream.nowNext(epg, 150)
        assertEquals("Now", now!!.title)
        assertEquals("Later", next!!.title)
        assertEquals(null to "Now", Xtream.nowNext(epg, 10).let { it.first to it.second?.title })
    }

    @Test fun m3uEntries() {
        val f = Files.createTempFile("list", ".m3u").toFile()
        // The byte-order mark before #EXTM3U, a URL with no #EXTINF before it and a non-http URL
        // are all skipped, which leaves three entries.
        f.writeText("\uFEFF#EXTM3U\nhttp://orphan.example/a.ts\n#EXTINF:-1 group-title=\"A, B\",News, Late\nhttp://x.example/1.ts\n" +
            "#EXTINF:-1 tvg-name=\"Named\" tvg-logo=\"logo.png\",\n#EXTVLCOPT:http-user-agent=UA1\nhttp://x.example/2.ts|Referer=http://r.example/\n" +
            "#EXTINF:-1,Not http\nrtmp://x.example/3\n#EXTINF:-1,Plain\nhttp://x.example/4.ts\n")
        val list = M3uParser.parse(f)
        // The name is the title after the attribute list, with its comma kept, and an empty title
        // falls back to tvg-name.
        assertEquals(listOf("News, Late", "Named", "Plain"), list.map { it.name })
        assertEquals(listOf("A, B", "Other", "Other"), list.map { it.group })
        // A relative tvg-logo gives no poster. Headers come both from #EXTVLCOPT lines and from
        // the |Name=value suffix on the URL.
        assertNull(list[1].poster)
        assertEquals(mapOf("User-Agent" to "UA1", "Referer" to "http://r.example/"), list[1].headers)
        assertEquals(emptyMap<String, String>(), list[2].headers)
        f.delete()
    }

    @Test fun namesKeysAndTimes() {
        assertEquals("http://tv.example", XtreamAccount(" tv.example ", "u", "p").base)
        assertEquals("https://tv.example", XtreamAccount("https://tv.example", "u", "p").base)
        assertEquals("tv.example:80 (u)", XtreamAccount("tv.example:80/x", "u", "p").label)
        assertEquals("Home", XtreamAccount("tv.example", "u", "p", "Home").label)
        // stableKey ignores the .ts or .m3u8 ending, so a channel saved in one live format is
        // found again in the other.
        assertEquals(stableKey("http://h/live/u/p/1.ts"), stableKey("http://h/live/u/p/1.m3u8"))
        // 3_725_000 ms is 1 h 2 min 5 s, and a negative time shows as 0:00.
        assertEquals("1:02:05", formatTime(3_725_000)); assertEquals("0:00", formatTime(-5))
        // Groups named in the order list come in that order, with z skipped because it has no
        // items, and a group the list doesn't name comes after them.
        val c = catalogOf(listOf("b1", "a1", "c1", "b2"), listOf("z", "c", "b")) { it.take(1) }
        assertEquals(listOf("c", "b", "a"), c.groups.keys.toList())
        // Updater.parse returns null for an apk link that isn't https and for a reply that isn't a
        // JSON object.
        assertNull(Updater.parse("""{"versionCode":2,"apk":"http://u.example/a.apk"}"""))
        assertNull(Updater.parse("[]"))
        assertEquals(2L, Updater.parse("""{"versionCode":2,"apk":"https://u.example/a.apk"}""")!!.code)
    }

    @Test fun downloadsAndRefusals() {
        Stub.port
        val dir = Files.createTempDirectory("dl").toFile()
        val dest = File(dir, "list.m3u")
        Repo.download(Stub.url("/playlist.m3u"), dest)
        assertTrue(dest.readText().startsWith("#EXTM3U"))
        // A rejected download leaves the earlier file in place.
        try { Repo.download(Stub.url("/not-a-playlist.txt"), dest); throw AssertionError("no error") }
        catch (e: java.io.IOException) { assertEquals("That link didn't return an M3U playlist", e.message) }
        assertTrue(dest.readText().startsWith("#EXTM3U"))
        // HTTP 401 and HTTP 404 both come back as IOExceptions, but with different messages: a
        // refusal for 401 and the plain status for 404.
        try { Http.open(Stub.url("/live/demo/bad/101.ts")); throw AssertionError("no error") }
        catch (e: java.io.IOException) { assertEquals("Server refused the request (HTTP 401)", e.message) }
        try { Http.open(Stub.url("/missing")); throw AssertionError("no error") }
        catch (e: java.io.IOException) { assertEquals("Server replied HTTP 404", e.message) }
        dir.deleteRecursively()
    }
}
