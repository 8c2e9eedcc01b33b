package app.cybevio

/** Where the playlist comes from: an Xtream account and/or an M3U source. */
data class Setup(val account: XtreamAccount?, val m3u: String?)
