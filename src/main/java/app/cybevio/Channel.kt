package app.cybevio

/** A live channel, movie, or series EPISODE (distinguished by [vod] + [episode]). */
data class Channel(
    val name: String,
    val url: String,
    val group: String,
    val headers: Map<String, String> = emptyMap(),
    val poster: String? = null,
    val vod: Boolean = false,
    val episode: Boolean = false,
    /** Library id of the related entry, if any. */
    val vodId: String? = null,
    /** When the entry was added. */
    val added: Long = 0
)
