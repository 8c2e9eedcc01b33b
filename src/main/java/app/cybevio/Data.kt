package app.cybevio

import org.json.JSONObject

/**
 * Builds an index from a list, bucketed by [key]. Groups named in [order] come
 * first; groups left without items are dropped. Item order follows the input list.
 */
fun <T> catalogOf(list: List<T>, order: Collection<String> = emptyList(), key: (T) -> String): Catalog<T> {
    val map = LinkedHashMap<String, List<T>>()
    // Seeds the named groups so they lead the map in the given order; other keys follow in
    // first-seen order.
    for (g in order) map.getOrPut(g) { ArrayList<T>() }
    for (item in list) (map.getOrPut(key(item)) { ArrayList<T>() } as MutableList<T>).add(item)
    map.entries.removeAll { it.value.isEmpty() }
    return Catalog(list, map)
}

/** Stable identity for a playback URL (strips container, keeps id). */
fun stableKey(url: String) = url.removeSuffix(".ts").removeSuffix(".m3u8")

/**
 * Treats JSON null as empty, since optString would return the text "null".
 */
fun JSONObject.str(name: String): String =
    if (isNull(name)) "" else optString(name).trim()
