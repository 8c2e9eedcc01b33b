/*
 * Caches now/next programme info per account and channel and fetches it on a two-thread pool.
 * Callers try peek first and call request on a miss. request skips keys already in flight, asks
 * wanted before fetching, stores the result, then calls done on the worker thread. The cache and
 * the pending set are only touched inside synchronized(this). line turns an entry into a single
 * display string.
 */
package app.cybevio

import java.text.DateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Executors

/** Short-lived now/next EPG cache with a small worker pool. */
object Guide {
    class Entry(val now: Xtream.EpgEntry?, val next: Xtream.EpgEntry?, val at: Long)
    private const val TTL = 3 * 60 * 1000L
    private val cache = HashMap<String, Entry>()
    private val pending = HashSet<String>()
    private val pool = Executors.newFixedThreadPool(2)
    private fun key(a: XtreamAccount, id: String) = a.id + ":" + id
    fun peek(a: XtreamAccount, id: String): Entry? = synchronized(this) {
        val e = cache[key(a, id)] ?: return null
        // An entry goes stale after the three-minute TTL, or sooner once the current programme's
        // stop time (in epoch seconds) has passed, so a show ending early forces a refetch.
        if (System.currentTimeMillis() - e.at > TTL) return null
        val now = e.now
        if (now != null && System.currentTimeMillis() / 1000 >= now.stop) return null
        e
    }

    fun request(a: XtreamAccount, id: String, wanted: () -> Boolean, done: () -> Unit) {
        val k = key(a, id)
        // A key that is already pending returns at once, so repeated requests for one channel
        // start a single fetch.
        synchronized(this) { if (!pending.add(k)) return }
        pool.execute {
            try {
                if (!wanted()) return@execute
                val list = try {
                    Xtream.shortEpg(a, id)
                } catch (e: Exception) { emptyList() } // failed: cache blank
                val (now, next) = Xtream.nowNext(list, System.currentTimeMillis() / 1000)
                synchronized(this) { cache[k] = Entry(now, next, System.currentTimeMillis()) }
                done()
            } finally { synchronized(this) { pending.remove(k) } }
        }
    }

    fun line(e: Entry): String {
        val timeFmt = DateFormat.getTimeInstance(DateFormat.SHORT)
        val now = e.now
        val next = e.next
        return if (now != null)
            now.title + "   " + timeFmt.format(Date(now.start * 1000)) + " - " +
                timeFmt.format(Date(now.stop * 1000))
        else if (next != null)
            "Next: " + next.title + "   " + timeFmt.format(Date(next.start * 1000))
        else ""
    }
}
