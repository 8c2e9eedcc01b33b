/*
 * Shows one movie's details screen, rebuilt from intent extras that the companion's open writes.
 * onCreate binds the views, wires the three buttons and fetches the description on a background
 * thread when an account and vodId exist. Button labels come from Store's progress and favorite
 * state and are refreshed in onResume and after each favorite toggle. Both play paths put this
 * movie alone into Library's queue before starting PlayerActivity.
 */
package app.cybevio

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors

/** Movie details screen: big poster + Resume/Start over/Favorite actions. */
class MovieActivity : AppCompatActivity() {

    private lateinit var movie: Channel
    private lateinit var btnPlay: Button
    private lateinit var btnStart: Button
    private lateinit var btnFav: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie)

        movie = Channel(
            name = intent.getStringExtra("name").orEmpty(),
            url = intent.getStringExtra("url").orEmpty(),
            group = "",
            poster = intent.getStringExtra("poster"),
            vod = true,
            vodId = intent.getStringExtra("vodId")
        )
        if (movie.url.isEmpty()) { finish(); return }

        findViewById<TextView>(R.id.title).text = movie.name
        val dp = resources.displayMetrics.density
        // Poster is requested at 190x285 dp converted to pixels, so at density 2.0 it loads at
        // 380x570.
        Images.load(findViewById<ImageView>(R.id.poster), movie.poster, (190 * dp).toInt(), (285 * dp).toInt())

        btnPlay = findViewById(R.id.btnPlay)
        btnStart = findViewById(R.id.btnStart)
        btnFav = findViewById(R.id.btnFav)
        btnPlay.setOnClickListener { play() }
        // Progress is cleared before play so the player has no saved position to resume from.
        btnStart.setOnClickListener { Store.clearProgress(movie.url); play() }
        btnFav.setOnClickListener {
            val now = Store.toggleFav(movie.url)
            Toast.makeText(this, if (now) "Added to favorites" else "Removed from favorites", Toast.LENGTH_SHORT).show()
            updateButtons()
        }

        // Details come from the Xtream account in the background; "meta\n\nplot" is split into both views.
        val meta = findViewById<TextView>(R.id.meta)
        val plot = findViewById<TextView>(R.id.plot)
        val acct = Store.account
        val vodId = movie.vodId
        plot.text = if (acct != null && vodId != null) "Loading details…" else "No description available."
        if (acct != null && vodId != null) {
            // shutdown right after execute still lets the queued task run, and the thread ends
            // once it finishes.
            Executors.newSingleThreadExecutor().also { it.execute {
                // Any failure becomes an empty summary, which falls through to "No description
                // available."
                val summary = try { Xtream.vodSummary(this, acct, vodId) } catch (_: Exception) { "" }
                runOnUiThread {
                    // Only the first blank-line break splits meta from plot, so "2020 |
                    // 1h\n\nA\n\nB" shows meta "2020 | 1h" and plot "A\n\nB".
                    if (summary.contains("\n\n")) {
                        meta.text = summary.substringBefore("\n\n")
                        plot.text = summary.substringAfter("\n\n")
                    } else {
                        plot.text = summary.ifBlank { "No description available." }
                    }
                }
            }; it.shutdown() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes labels each time the screen returns, so a position saved while playing appears
        // as Resume.
        if (::movie.isInitialized) updateButtons()
    }

    private fun updateButtons() {
        val resumable = Store.isResumable(movie.url)
        btnPlay.text = if (resumable) {
            // The non-null assertion relies on isResumable being true only when a stored progress
            // exists.
            val (pos, _) = Store.progress(movie.url)!!
            "Resume ${formatTime(pos)}"
        } else "Play"
        btnStart.visibility = if (resumable) View.VISIBLE else View.GONE
        btnFav.text = if (Store.isFav(movie.url)) "Remove favorite" else "Add favorite"
        // Focus goes to the play button only when no view already holds focus.
        if (currentFocus == null) btnPlay.requestFocus()
    }

    private fun play() {
        Library.queue = listOf(movie)
        Library.queueIndex = 0
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    companion object {
        /**
         * Extra keys must match those read in onCreate; group and vod are rebuilt there.
         */
        fun open(ctx: Context, ch: Channel) {
            ctx.startActivity(
                Intent(ctx, MovieActivity::class.java)
                    .putExtra("name", ch.name).putExtra("url", ch.url)
                    .putExtra("poster", ch.poster).putExtra("vodId", ch.vodId)
            )
        }
    }
}
