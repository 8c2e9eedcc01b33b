package app.cybevio

/** A TV series entry. */
data class Series(val id: String, val name: String, val cover: String?, val plot: String, val group: String, val added: Long = 0)
