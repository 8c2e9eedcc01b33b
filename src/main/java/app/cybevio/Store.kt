/*
 * Keeps the app's settings, Xtream accounts, favourites, recent items, the continue-watching list
 * and playback progress in two SharedPreferences files: one for settings and one for progress
 * keyed by URL. init must run before any other member, because both files are lateinit, and its
 * load step copies favourites, recents and the continue list into memory. Mutators change the
 * in-memory copy first and then write the whole collection back. exportJson and importJson move
 * both files through one JSON object, and an import reloads the in-memory copies.
 */
package app.cybevio

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Lokální úložiště: Xtream účet, playlist URL, oblíbené, naposledy sledované, pokračovat. */
object Store {
    /**
     * Reading this before init throws, since Kotlin lateinit properties have no default.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var prog: SharedPreferences
    private val favs = HashSet<String>()
    private val recents = ArrayList<String>()
    /**
     * Continue-watching entries, newest first, capped at 40 by noteVod.
     */
    private val cw = ArrayList<Channel>()

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("cybevio", Context.MODE_PRIVATE)
        prog = ctx.getSharedPreferences("progress", Context.MODE_PRIVATE)
        load()
    }

    private fun load() {
        // Clearing first lets importJson call load again without duplicating entries.
        favs.clear(); recents.clear(); cw.clear()
        favs.addAll(prefs.getStringSet("favs", emptySet()) ?: emptySet())
        prefs.getString("recents", "")?.split('\n')?.filter { it.isNotBlank() }?.let { recents.addAll(it) }
        try {
            // If the stored JSON is malformed, the error is swallowed and cw keeps whatever
            // entries were read before the bad one.
            val arr = JSONArray(prefs.getString("cw", "[]"))
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // A blank poster becomes null, and every restored entry is marked vod = true.
                cw.add(Channel(o.getString("n"), o.getString("u"), "",
                    poster = o.optString("p").ifBlank { null }, vod = true, episode = o.optBoolean("e")))
            }
        } catch (_: JSONException) {}
    }

    /* Xtream účty; account = aktivní účet (klíče xt_*) */
    var account: XtreamAccount?
        get() {
            // An active account exists only while xt_server is stored; missing user, pass or name
            // fall back to an empty string.
            val s = prefs.getString("xt_server", null) ?: return null
            return XtreamAccount(s, prefs.getString("xt_user", "") ?: "", prefs.getString("xt_pass", "") ?: "",
                prefs.getString("xt_name", "") ?: "")
        }
        set(a) {
            // A non-null value is upserted by id and made active; null removes the currently
            // active account and promotes the first one left.
            val list = accounts().toMutableList()
            val e = prefs.edit()
            if (a != null) {
                val i = list.indexOfFirst { it.id == a.id }
                if (i >= 0) list[i] = a else list.add(a)
                writeActive(e, a)
            } else {
                // The editor has not been applied yet, so account still returns the old active
                // account here.
                list.removeAll { it.id == account?.id }
                writeActive(e, list.firstOrNull())
            }
            // Two separate editors are applied: one for the xt_* keys and one for the accounts
            // list.
            e.apply(); saveAccounts(list)
        }
    private fun writeActive(e: SharedPreferences.Editor, a: XtreamAccount?) {
        if (a == null) e.remove("xt_server").remove("xt_user").remove("xt_pass").remove("xt_name")
        else e.putString("xt_server", a.base).putString("xt_user", a.user).putString("xt_pass", a.pass).putString("xt_name", a.name)
    }
    fun accounts(): List<XtreamAccount> {
        val list = ArrayList<XtreamAccount>()
        try {
            val arr = JSONArray(prefs.getString("accounts", "[]"))
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list.add(XtreamAccount(o.getString("s"), o.optString("u"), o.optString("p"), o.optString("n")))
            }
        } catch (_: JSONException) {}
        // The active account is put in front if the stored list lacks it, so an account stored
        // only under xt_* keys is still listed.
        account?.let { a -> if (list.none { it.id == a.id }) list.add(0, a) }
        return list
    }
    private fun saveAccounts(list: List<XtreamAccount>) {
        val arr = JSONArray()
        for (a in list) arr.put(JSONObject().put("s", a.base).put("u", a.user).put("p", a.pass).put("n", a.name))
        prefs.edit().putString("accounts", arr.toString()).apply()
    }
    /** Odebere jeden účet ze seznamu; je-li aktivní, přepne na první zbývající. */
    fun removeAccount(a: XtreamAccount) {
        val list = accounts().filterNot { it.id == a.id }
        val e = prefs.edit()
        // The active account changes only when the removed account is the active one; if no
        // accounts remain, the xt_* keys are cleared and account becomes null.
        if (account?.id == a.id) writeActive(e, list.firstOrNull())
        e.apply(); saveAccounts(list)
    }

    var playlistUrl: String?
        get() = prefs.getString("url", null)
        set(v) { prefs.edit().putString("url", v).apply() }
    var autoPlay: Boolean
        get() = prefs.getBoolean("autoplay", false)
        set(v) { prefs.edit().putBoolean("autoplay", v).apply() }
    /** Kontejner živých streamů, výchozí "ts". */
    var liveExt: String
        get() = prefs.getString("liveext", "ts") ?: "ts"
        set(v) { prefs.edit().putString("liveext", v).apply() }
    val lastUrl: String? get() = prefs.getString("last", null)

    var buffer: String
        get() = prefs.getString("buffer", "normal") ?: "normal"
        set(v) { prefs.edit().putString("buffer", v).apply() }

    /* ---- čas poslední kontroly aktualizací ---- */
    var lastUpdateCheck: Long
        get() = prefs.getLong("upd_check", 0L)
        set(v) { prefs.edit().putLong("upd_check", v).apply() }

    /* skryté položky podle sekce */
    fun hidden(section: String): Set<String> = prefs.getStringSet("hide_$section", emptySet()) ?: emptySet()
    fun setHidden(section: String, names: Set<String>) {
        // The set is copied into a new HashSet before it is stored.
        prefs.edit().putStringSet("hide_$section", HashSet(names)).apply()
    }

    /* ---- PIN (prázdný = žádný) ---- */
    /**
     * An empty string stands for no PIN, which the getter maps back to null.
     */
    var pin: String?
        get() = prefs.getString("pin", null)?.ifEmpty { null }
        set(v) { prefs.edit().putString("pin", v ?: "").apply() }

    /* ---- záloha / přenos všech dat (nastavení + průběh) ---- */
    private fun dump(p: SharedPreferences): JSONObject {
        val o = JSONObject()
        // Only String, Boolean, Long and Set values are written, and entries of any other type are
        // left out; sets become string arrays.
        for ((k, v) in p.all) when (v) {
            is String -> o.put(k, v)
            is Boolean -> o.put(k, v)
            is Long -> o.put(k, v)
            is Set<*> -> o.put(k, JSONArray(v.map { it.toString() }))
        }
        return o
    }
    /**
     * The "app" tag is what importJson checks; toString(1) indents the output by one space.
     */
    fun exportJson(): String = JSONObject().put("app", "vyloratv").put("v", 1)
        .put("settings", dump(prefs))
        .put("progress", dump(prog)).toString(1)

    fun importJson(text: String): Boolean {
        // Unparsable text or a different app tag returns false before either file is touched.
        val root = try { JSONObject(text) } catch (_: JSONException) { return false }
        if (root.optString("app") != "vyloratv") return false
        restore(prefs, root.optJSONObject("settings"))
        restore(prog, root.optJSONObject("progress"))
        load()
        return true
    }
    private fun restore(p: SharedPreferences, o: JSONObject?) {
        // clear() drops every existing key, even those missing from the backup, and a missing
        // section empties that file.
        val e = p.edit().clear()
        if (o != null) for (k in o.keys()) when (val v = o.get(k)) {
            is String -> e.putString(k, v)
            is Boolean -> e.putBoolean(k, v)
            is Number -> e.putLong(k, v.toLong())
            is JSONArray -> e.putStringSet(k, HashSet((0 until v.length()).map { v.getString(it) }))
        }
        e.apply()
    }

    /**
     * Channel favourites are stored under stableKey(url), while series share the same set with an
     * "s:" prefix.
     */
    fun isFav(url: String) = favs.contains(stableKey(url))
    fun favoriteUrls(): Set<String> = favs
    fun toggleFav(url: String): Boolean = toggleKey(stableKey(url))
    fun isFavSeries(id: String) = favs.contains("s:$id")
    fun toggleFavSeries(id: String): Boolean = toggleKey("s:$id")
    private fun toggleKey(k: String): Boolean {
        // Returns true when the key was added and false when it was removed.
        val added = if (favs.contains(k)) { favs.remove(k); false } else { favs.add(k); true }
        prefs.edit().putStringSet("favs", HashSet(favs)).apply(); return added
    }

    fun recentUrls(): List<String> = recents
    fun noteWatched(url: String) {
        val k = stableKey(url)
        // Moves the key to the front; for [a, b, c], calling this with b gives [b, a, c]. The list
        // is then trimmed to 30 and "last" records the same key.
        recents.remove(k); recents.add(0, k)
        while (recents.size > 30) recents.removeAt(recents.size - 1)
        prefs.edit().putString("recents", recents.joinToString("\n"))
            .putString("last", k).apply()
    }

    /* průběh přehrávání: url -> "posMs,durMs,timestamp" */
    fun progress(url: String): Pair<Long, Long>? {
        val s = prog.getString(url, null) ?: return null
        // The stored value is "pos,dur,timestamp"; the timestamp is ignored, and fewer than two
        // parts or a non-numeric field gives null.
        val p = s.split(','); if (p.size < 2) return null
        return (p[0].toLongOrNull() ?: return null) to (p[1].toLongOrNull() ?: return null)
    }
    fun saveProgress(url: String, pos: Long, dur: Long) {
        prog.edit().putString(url, "$pos,$dur,${System.currentTimeMillis()}").apply()
    }
    fun clearProgress(url: String) { prog.edit().remove(url).apply() }
    fun isFinished(url: String): Boolean {
        val (p, d) = progress(url) ?: return false
        // Finished means a known duration and at least 95% played; with dur 100000, pos 95000
        // counts as finished.
        return d > 0 && p >= d * 0.95
    }
    fun isResumable(url: String): Boolean {
        val (p, d) = progress(url) ?: return false
        // Resumable means more than 10 s played and not finished; pos 12000 with dur 0 is
        // resumable, but pos 96000 with dur 100000 is not.
        return p > 10_000 && (d <= 0 || p < d * 0.95)
    }

    /* VOD položky rozpracované (filmy i série) */
    fun noteVod(ch: Channel) {
        // Deduplicates by URL, moves the item to the front and caps the list at 40, then writes
        // the whole list with the short keys that load reads.
        cw.removeAll { it.url == ch.url }
        cw.add(0, ch)
        while (cw.size > 40) cw.removeAt(cw.size - 1)
        val arr = JSONArray()
        for (c in cw) arr.put(JSONObject().put("n", c.name).put("u", c.url)
            .put("p", c.poster ?: "").put("e", c.episode))
        prefs.edit().putString("cw", arr.toString()).apply()
    }
    /* odstraní položku z Pokračovat sledovat (i se zapamatovaným průběhem) */
    fun removeContinue(url: String) {
        cw.removeAll { it.url == url }
        val arr = JSONArray()
        for (c in cw) arr.put(JSONObject().put("n", c.name).put("u", c.url)
            .put("p", c.poster ?: "").put("e", c.episode))
        prefs.edit().putString("cw", arr.toString()).apply()
        // With its progress cleared, the URL also stops counting as resumable.
        clearProgress(url)
    }
    /**
     * Entries that are finished or too early stay stored in cw but are filtered out here.
     */
    fun continueList(episode: Boolean): List<Channel> =
        cw.filter { it.episode == episode && isResumable(it.url) }
}
