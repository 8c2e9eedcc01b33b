/*
 * Talks to the server's player API and turns its JSON replies into catalogues, series episode
 * lists, movie summaries and programme guide entries. List calls go through fetch, which keeps
 * each reply as a file in the app's files directory and reuses it until it is older than the time
 * to live. The load functions then read that file into an array and hand it to a parse function,
 * together with a category id-to-name map built from a second fetch. Login and the short guide
 * read the network directly without caching. Parsing is lenient: entries without an id are
 * skipped, and missing names or categories get defaults.
 */
package app.cybevio

import android.content.Context
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Xtream Codes API client: cached list calls, catalogue parsing, the login check,
 * series and VOD details, and the short EPG.
 */
object Xtream {
    /**
     * Six hours in milliseconds: 6 × 3,600,000 = 21,600,000.
     */
    private const val TTL = 6 * 3_600_000L

    private fun str(o: JSONObject, name: String): String = o.str(name)

    /** An API response cached on disk; fetched again once it is older than [ttl]. */
    fun fetch(ctx: Context, acct: XtreamAccount, action: String,
              extra: String = "", ttl: Long = TTL): File {
        // Any character outside letters and digits becomes an underscore, so "get_series_info"
        // with "&series_id=12" gives the key "get_series_info_series_id_12".
        val key = (action + extra).replace(Regex("[^A-Za-z0-9]"), "_")
        // The "xt_" prefix is what clearCache matches on, and the account id keeps each account's
        // replies apart.
        val out = File(ctx.filesDir, "xt_${acct.id}_$key.json")
        // The file counts as fresh only while its age, taken from the file's modification time, is
        // strictly below ttl.
        val fresh = out.exists() && System.currentTimeMillis() - out.lastModified() < ttl
        if (fresh) return out
        try {
            // The check lambda returns null when the reply starts with a JSON array or object
            // after leading whitespace, and an error message for anything else.
            Http.downloadTo(acct.api(action, extra), out) { body ->
                val head = body.trimStart()
                if (head.startsWith("[") || head.startsWith("{")) null
                else "Unexpected reply from the server"
            }
        } catch (e: IOException) {
            // The copy returned here may be older than ttl.
            if (!out.exists()) throw e            // otherwise keep the cached copy
        }
        return out
    }

    fun clearCache(ctx: Context) {
        // This clears the cached replies of every account, not just one; a null listing deletes
        // nothing.
        ctx.filesDir.listFiles()?.filter { it.name.startsWith("xt_") }?.forEach { it.delete() }
    }

    /** Logs in. Null when the account is good, otherwise the reason it isn't. */
    fun login(acct: XtreamAccount): String? {
        // Login is never cached, and it calls the API with no action.
        val c = Http.open(acct.api(null), 15_000, 20_000)
        // The connection is closed in finally even when reading fails, and any IOException reaches
        // the caller.
        val body = try {
            c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally { c.disconnect() }
        return checkLogin(body)
    }

    /**
     * Pure half of [login]: reads the server's own `user_info.auth` and `status`.
     */
    fun checkLogin(body: String): String? {
        // A reply that is not JSON and a reply without a user_info object both produce the same
        // message.
        val info = try { JSONObject(body).optJSONObject("user_info") } catch (_: JSONException) { null }
            ?: return "That server didn't answer like an Xtream Codes server. " +
                      "Check the server address."
        // A missing auth field counts as 0, so it is reported as bad credentials.
        if (info.optInt("auth", 0) != 1) return "Wrong username or password."
        val status = str(info, "status")
        // An empty status is accepted. Any other value except "Active" (in any case) is shown to
        // the user, for example "Expired".
        if (status.isNotEmpty() && !status.equals("Active", ignoreCase = true))
            return "Your account status is \"$status\"."
        return null
    }

    /**
     * A reply that is not a JSON array, such as an error object, yields an empty array, so the
     * catalogue comes out empty.
     */
    private fun readArray(f: File): JSONArray = try {
        JSONArray(f.readText())
    } catch (e: JSONException) { JSONArray() }

    /** category_id -> category_name */
    fun parseCategories(arr: JSONArray): LinkedHashMap<String, String> {
        val out = LinkedHashMap<String, String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // If two entries share a category id, the later one wins.
            out[str(o, "category_id")] = str(o, "category_name").ifBlank { "Other" }
        }
        return out
    }

    fun parseLive(arr: JSONArray, cats: Map<String, String>,
                  acct: XtreamAccount, container: String): Catalog<Channel> {
        val out = ArrayList<Channel>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries without a stream_id are skipped entirely.
            val id = str(o, "stream_id").ifEmpty { continue }
            val name = str(o, "name").ifBlank { "Channel $id" }
            out += Channel(name, acct.liveUrl(id, container),
                cats[str(o, "category_id")] ?: "Other",
                poster = str(o, "stream_icon").ifBlank { null },
                vodId = id)
        }
        // Category names are passed in server order, with duplicates removed because different ids
        // may share a name. Channels are grouped by their resolved group name.
        return catalogOf(out, cats.values.distinct()) { it.group }
    }

    fun parseMovies(arr: JSONArray, cats: Map<String, String>,
                    acct: XtreamAccount): Catalog<Channel> {
        val out = ArrayList<Channel>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = str(o, "stream_id").ifEmpty { continue }
            // Movies with no container extension default to "mp4" in the play URL.
            val ext = str(o, "container_extension").ifBlank { "mp4" }
            out += Channel(str(o, "name").ifBlank { "Movie $id" },
                acct.movieUrl(id, ext),
                cats[str(o, "category_id")] ?: "Other",
                poster = str(o, "stream_icon").ifBlank { null }, vod = true,
                vodId = id,
                added = str(o, "added").toLongOrNull() ?: 0L)
        }
        return catalogOf(out, cats.values.distinct()) { it.group }
    }

    fun parseSeries(arr: JSONArray, cats: Map<String, String>): Catalog<Series> {
        val out = ArrayList<Series>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = str(o, "series_id").ifEmpty { continue }
            out += Series(
                id = id, name = str(o, "name").ifBlank { "Series $id" },
                cover = str(o, "cover").ifBlank { null }, plot = str(o, "plot"),
                group = cats[str(o, "category_id")] ?: "Other",
                added = str(o, "last_modified").toLongOrNull() ?: 0L)
        }
        return catalogOf(out, cats.values.distinct()) { it.group }
    }

    fun parseSeriesInfo(body: String): SeriesInfo {
        val root = try { JSONObject(body) } catch (_: JSONException) {
            throw IOException("Couldn't read the episode list") }
        val info = root.optJSONObject("info")
        val eps = ArrayList<Episode>()
        // "episodes" is either a JSON object keyed by season number or an array.
        // Handle both.
        when (val e = root.opt("episodes")) {
            is JSONObject -> e.keys().forEach { key ->
                val arr = e.optJSONArray(key) ?: return@forEach
                // In this branch the object key is the season number. A non-numeric key becomes 0,
                // which makes addEpisode use the episode's own season field.
                for (i in 0 until arr.length())
                    arr.optJSONObject(i)?.let { addEpisode(eps, it, key.toIntOrNull() ?: 0) }
            }
            is JSONArray -> for (i in 0 until e.length()) {
                // An element that is a single episode object is passed season 0, so its own season
                // field decides.
                val ep = e.opt(i)
                if (ep is JSONArray) for (j in 0 until ep.length())
                    ep.optJSONObject(j)?.let { addEpisode(eps, it, i + 1) }  // list index = season
                else if (ep is JSONObject) addEpisode(eps, ep, 0)
            }
        }
        // Episodes are ordered by season, then by episode number. Episodes with no episode_num
        // have number 0 and come first in their season.
        eps.sortWith(compareBy({ it.season }, { it.num }))
        return SeriesInfo(plot = info?.let { str(it, "plot") } ?: "",
            cover = info?.let { str(it, "cover") }?.ifBlank { null },
            episodes = eps)
    }

    private fun addEpisode(out: ArrayList<Episode>, o: JSONObject, defSeason: Int) {
        // Episodes without an id are not added.
        val id = str(o, "id").ifEmpty { return }
        val info = o.optJSONObject("info")
        out += Episode(
            id = id,
            season = defSeason.takeIf { it > 0 } ?: o.optInt("season", 1),
            num = o.optInt("episode_num", 0),
            title = str(o, "title"),
            ext = str(o, "container_extension").ifBlank { "mp4" },
            plot = info?.let { str(it, "plot") } ?: "",
            image = info?.let { str(it, "movie_image") }?.ifBlank { null },
            durSecs = info?.optInt("duration_secs", 0) ?: 0)
    }

    /**
     * Year, genre, length and rating on one line, then the plot. Empty when the
     * server returns no info.
     */
    fun parseVodSummary(body: String): String {
        val info = try { JSONObject(body).optJSONObject("info") } catch (_: JSONException) { null }
            ?: return ""
        // Either spelling of the release date is accepted, and the first four characters are kept,
        // so "2019-05-03" gives "2019".
        val year = str(info, "releasedate").ifBlank { str(info, "releaseDate") }.take(4)
        // A rating of "0" is treated as no rating.
        val rating = str(info, "rating").takeIf { it.isNotBlank() && it != "0" }?.let { "Rating $it" }
        val head = listOfNotNull(
            year.takeIf { it.isNotBlank() },
            str(info, "genre").ifBlank { null },
            str(info, "duration").ifBlank { null },  // shown as the server sends it
            rating
        ).joinToString("  •  ")
        val plot = str(info, "plot").ifBlank { str(info, "description") }
        // A typical result is "2019  •  Drama  •  01:52:00  •  Rating 7.1", a blank line, then the
        // plot. A blank header or a blank plot is dropped.
        return listOf(head, plot).filter { it.isNotBlank() }.joinToString("\n\n")
    }

    /** Decodes standard base64, repairing missing padding; the input as-is when it isn't base64. */
    @OptIn(ExperimentalEncodingApi::class)
    private fun decodeBase64(s: String): String = try {
        val clean = s.trim()
        // The padding brings the length to a multiple of four. A 10-character input gets (4 − 2) %
        // 4 = 2 "=" signs, and a 12-character input gets none. On failure the untrimmed original
        // is returned.
        String(Base64.Default.decode(clean + "=".repeat((4 - clean.length % 4) % 4)), Charsets.UTF_8)
    } catch (_: IllegalArgumentException) { s }

    /** Parses "yyyy-MM-dd HH:mm:ss" as UTC into unix seconds; 0 when it can't. */
    private fun textTime(t: String): Long = try {
        // A new formatter is built on each call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.parse(t)!!.time / 1000
    } catch (_: Exception) { 0L }

    /**
     * Start and stop are unix seconds.
     */
    class EpgEntry(val title: String, val start: Long, val stop: Long)

    /** get_short_epg reply -> listings sorted by start time. */
    fun parseEpg(body: String): List<EpgEntry> {
        val arr = try { JSONObject(body).optJSONArray("epg_listings") } catch (_: JSONException) { null }
            ?: return emptyList()
        val out = ArrayList<EpgEntry>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val title = decodeBase64(str(o, "title"))
            // Prefer the server's unix timestamps; the date strings are the fallback.
            val stop = str(o, "stop_timestamp").toLongOrNull() ?: textTime(str(o, "end"))
            // A start that cannot be read becomes 0, and the entry is still kept.
            val start = str(o, "start_timestamp").toLongOrNull() ?: textTime(str(o, "start"))
            // Entries with a blank title or no usable stop time are dropped.
            if (title.isNotBlank() && stop > 0)
                out += EpgEntry(title, start, stop)
        }
        /**
         * The sort is stable, so entries with the same start keep their reply order.
         */
        return out.sortedBy { it.start }
    }

    /** The programme airing at [nowSec] and the one after it. */
    fun nowNext(entries: List<EpgEntry>, nowSec: Long): Pair<EpgEntry?, EpgEntry?> {
        // The current programme is the first whose half-open interval [start, stop) contains
        // nowSec.
        val now = entries.firstOrNull { it.start <= nowSec && nowSec < it.stop }
        // With [10,20) and [20,30) and nowSec = 15, now is the first entry and next is the first
        // entry starting at 20 or later, which is the second. When nothing is airing, next is the
        // first entry starting at or after nowSec.
        val next = entries.firstOrNull { it !== now && it.start >= (now?.stop ?: nowSec) }
        return now to next
    }

    fun shortEpg(acct: XtreamAccount, streamId: String): List<EpgEntry> {
        // The guide is fetched uncached on every call, and the request asks for up to four
        // listings.
        val c = Http.open(acct.api("get_short_epg", "&stream_id=$streamId&limit=4"),
            8_000, 8_000)
        val body = try {
            c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally { c.disconnect() }
        return parseEpg(body)
    }

    // --- orchestration (callable from a background thread) ---------------------

    fun loadLive(ctx: Context, acct: XtreamAccount, container: String): Catalog<Channel> =
        parseLive(readArray(fetch(ctx, acct, "get_live_streams")),
            parseCategories(readArray(fetch(ctx, acct, "get_live_categories"))), acct, container)

    /**
     * Each load makes two cached fetches, streams first and then categories. A fetch that fails
     * with no cached copy throws IOException.
     */
    fun loadMovies(ctx: Context, acct: XtreamAccount): Catalog<Channel> =
        parseMovies(readArray(fetch(ctx, acct, "get_vod_streams")),
            parseCategories(readArray(fetch(ctx, acct, "get_vod_categories"))), acct)

    fun loadSeries(ctx: Context, acct: XtreamAccount): Catalog<Series> =
        parseSeries(readArray(fetch(ctx, acct, "get_series")),
            parseCategories(readArray(fetch(ctx, acct, "get_series_categories"))))

    /**
     * A reply that is not a JSON object makes parseSeriesInfo throw IOException.
     */
    fun seriesInfo(ctx: Context, acct: XtreamAccount, seriesId: String): SeriesInfo =
        parseSeriesInfo(fetch(ctx, acct, "get_series_info", "&series_id=$seriesId").readText())

    /** vod_info is cached for a day instead of the list TTL. */
    fun vodSummary(ctx: Context, acct: XtreamAccount, vodId: String): String =
        parseVodSummary(fetch(ctx, acct, "get_vod_info", "&vod_id=$vodId", ttl = 86_400_000L).readText())
}
