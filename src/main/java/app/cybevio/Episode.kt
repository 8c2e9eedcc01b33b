package app.cybevio

/** A single series episode. */
class Episode(
    val id: String,
    val season: Int,
    val num: Int,
    val title: String,
    val ext: String,
    val plot: String,
    val image: String?,
    val durSecs: Int
)
