package app.cybevio

import java.io.File
import java.io.IOException

object M3uParser {
    private val ATTR = Regex("([A-Za-z0-9_-]+)=\"([^\"]*)\"")

    // Streams straight from disk line-by-line, so a file never has to fit in memory.
    @Throws(IOException::class)
    fun parse(file: File): List<Channel> {
        val out = ArrayList<Channel>()
        var name: String? = null; var logo: String? = null; var group = ""
        var pendingHeaders = HashMap<String, String>()
        var extgrp: String? = null
        // A URL line ends the current entry: it is added when it has a name and an http(s) URL,
        // and the pending entry state is reset either way.
        fun close(urlRaw: String) {
            // These are the same map as pendingHeaders, so pipe headers add to the #EXTVLCOPT
            // ones. The reset below then hands that map to this channel alone.
            var headers = pendingHeaders
            val pipe = urlRaw.indexOf('|')
            // A pipe at index 0 is not treated as a header separator.
            val url = (if (pipe > 0) urlRaw.substring(0, pipe) else urlRaw).trim()
            if (name != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                if (pipe > 0) urlRaw.substring(pipe + 1).split('&').forEach { kv ->
                    val eq = kv.indexOf('='); if (eq > 0) when (kv.substring(0, eq).trim().lowercase()) {
                        "user-agent" -> headers["User-Agent"] = kv.substring(eq + 1).trim()
                        "referer", "referrer" -> headers["Referer"] = kv.substring(eq + 1).trim() }
                }
                // group-title wins over #EXTGRP, and "Other" is used when both are absent.
                out.add(Channel(name!!, url, group.ifEmpty { extgrp ?: "Other" }, headers, logo))
            }
            // A URL with no #EXTINF before it has a null name and is dropped.
            name = null; logo = null; group = ""; pendingHeaders = HashMap(); extgrp = null
        }

        file.useLines { lines -> for (raw0 in lines) {
            val raw = raw0.trim(); val line = raw.removePrefix("\uFEFF"); if (line.isEmpty()) continue
            if (line.startsWith("#EXTINF", true)) {
                // Searching for the comma after the last attribute keeps commas inside attribute
                // values out of the title. For example, group-title="A, B",News gives "News". With
                // no attribute the search starts at 0.
                val searchFrom = ATTR.findAll(line).lastOrNull()?.range?.last ?: 0
                val commaAt = line.indexOf(',', searchFrom)
                val attrs = HashMap<String, String>(); for (m in ATTR.findAll(line)) attrs[m.groupValues[1].lowercase()] = m.groupValues[2]
                name = if (commaAt >= 0) line.substring(commaAt + 1).trim().ifEmpty { attrs["tvg-name"] ?: "Unnamed" } else (attrs["tvg-name"] ?: "Unnamed")
                group = attrs["group-title"]?.trim().orEmpty()
                logo = attrs["tvg-logo"]?.trim()?.takeIf { it.startsWith("http") }
            } else if (line.startsWith("#EXTGRP:", true)) {
                // 8 is the length of "#EXTGRP:".
                extgrp = line.substring(8).trim()
            } else if (line.startsWith("#EXTVLCOPT:", true)) {
                // 11 is the length of "#EXTVLCOPT:".
                val opt = line.substring(11); val eq = opt.indexOf('=')
                if (eq > 0) { val v = opt.substring(eq + 1).trim(); when (opt.substring(0, eq).trim().lowercase()) {
                    "http-user-agent" -> pendingHeaders["User-Agent"] = v
                    "http-referer", "http-referrer" -> pendingHeaders["Referer"] = v } }
            } else if (!line.startsWith("#")) {
                close(line)
            }
        } }
        return out
    }

}
