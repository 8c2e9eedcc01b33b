package app.cybevio

// Process-wide store for the loaded catalogs, the playback queue and an index of live channels
// keyed by the stable key of their URL.
object Library {
    private var byKey: HashMap<String, Channel> = HashMap()
    fun putLive(c: Catalog<Channel>) {
        live = c
        // Twice the item count as capacity keeps the map under its load factor, so filling it
        // never rehashes.
        val m = HashMap<String, Channel>(c.items.size * 2)
        for (channel in c.items) m[stableKey(channel.url)] = channel
        // The index is built aside and then swapped in, so find never sees a half-filled map.
        byKey = m                        // swap in the new index
    }
    fun putLive(list: List<Channel>) {
        putLive(catalogOf(list) { it.group })
    }
    fun clear() {
        live = null
        movies = null
        series = null
        byKey = HashMap()
    }
    fun find(key: String): Channel? = byKey[key]
    var live: Catalog<Channel>? = null

    var movies: Catalog<Channel>? = null
    var series: Catalog<Series>? = null
    var queue: List<Channel> = emptyList()     // the playback queue
    var queueIndex: Int = 0
    var autoPlayDone: Boolean = false
}
