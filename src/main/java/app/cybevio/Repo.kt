package app.cybevio

import android.content.Context
import java.io.File
import java.io.IOException

object Repo {
    const val DEFAULT_UA = "VLC/3.0.20 LibVLC/3.0.20"
    fun cacheFile(ctx: Context) = File(ctx.filesDir, "playlist.m3u")

    /** Download playlist to dest; content without an #EXT tag is rejected as not being an M3U playlist. */
    @Throws(IOException::class)
    fun download(urlStr: String, dest: File) {
        // The check returns an error message to reject the content, or null to accept it.
        Http.downloadTo(urlStr, dest) { head ->
            if (!head.contains("#EXT")) "That link didn't return an M3U playlist" else null
        }
    }
}
