/*
 * Parsed series details: a plot, an optional cover and the episode list.
 */
package app.cybevio

class SeriesInfo(val plot: String, val cover: String?, val episodes: List<Episode>)
