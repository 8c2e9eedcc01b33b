/*
 * Shows one series as two linked lists: seasons on one side, the episodes of the chosen season on
 * the other. onCreate reads the series fields from the Intent and fetches episode data on a single
 * background thread. It then builds rows and hands them to onLoaded on the UI thread. The fields
 * all, seasons, shown and selSeason are shared state that both adapters read directly, so they
 * change only on the UI thread and each change is followed by a notify call. D-pad left and right
 * move focus between the panes, focusing a season switches the episode list, and the Menu key
 * toggles the series favorite.
 */
package app.cybevio

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.Executors

/** One series: a seasons list beside an episodes list. Playing an episode
 *  queues the whole series. */
class SeriesActivity : AppCompatActivity() {

    /**
     * Row is a plain class, so the indexOf calls on shown and all match by identity, not by field
     * values.
     */
    private class Row(
        val season: Int, val num: Int, val title: String,
        val minutes: Int, val channel: Channel,
    )

    private lateinit var seasonsView: RecyclerView
    private lateinit var episodesView: RecyclerView
    private lateinit var statusView: TextView
    /**
     * Runs the one episode fetch off the UI thread and is shut down in onDestroy.
     */
    private val io = Executors.newSingleThreadExecutor()

    private var all: List<Row> = emptyList()
    private var seasons: List<Int> = emptyList()
    private var shown: List<Row> = emptyList()
    /**
     * An index into seasons, not a season number; it stays 0 until onLoaded picks a season.
     */
    private var selSeason = 0

    private var seriesId = ""
    private var seriesName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series)
        seasonsView = findViewById(R.id.seasons)
        episodesView = findViewById(R.id.episodes)
        statusView = findViewById(R.id.status)
        for (rv in listOf(seasonsView, episodesView)) {
            rv.layoutManager = LinearLayoutManager(this)
            rv.itemAnimator = null
        }
        seasonsView.adapter = seasonAdapter
        episodesView.adapter = episodeAdapter

        // Missing extras become empty strings, and an empty id closes the activity further down.
        val id = intent.getStringExtra("id").orEmpty()
        val name = intent.getStringExtra("name").orEmpty()
        val cover = intent.getStringExtra("cover")
        seriesId = id
        seriesName = name
        updateTitle()
        findViewById<TextView>(R.id.plot).text = intent.getStringExtra("plot").orEmpty()
        // Converts the cover size from dp to pixels; at density 2 this gives 180 by 260.
        val dp = resources.displayMetrics.density
        Images.load(findViewById(R.id.cover), cover,
            (90 * dp).toInt(), (130 * dp).toInt())

        val account = Store.account
        // With no account or no id, the activity closes before any request is made.
        if (account == null || id.isEmpty()) { finish(); return }
        statusView.text = "Loading episodes…"
        io.execute {
            try {
                val info = Xtream.seriesInfo(this, account, id)
                // Integer division truncates the length: 1799 s gives 29 min and anything under 60
                // s gives 0, which hides the minutes. Each channel title looks like "Name
                // S01E05", and the episode image falls back to the series cover.
                val rows = info.episodes.map { e ->
                    Row(e.season, e.num, e.title, e.durSecs / 60,
                        Channel(
                            String.format("%s  S%02dE%02d", name, e.season, e.num),
                            account.episodeUrl(e.id, e.ext),
                            e.title,
                            poster = e.image ?: cover,
                            vod = true, episode = true,
                        ))
                }
                // Moves back to the UI thread because the adapters read the fields that onLoaded
                // replaces.
                runOnUiThread { onLoaded(rows, info.plot) }
            } catch (e: Exception) {
                // On failure, the status line shows the error and a dialog whose Close button ends
                // the activity.
                runOnUiThread {
                    statusView.text = "Couldn't load episodes: ${e.message}"
                    AlertDialog.Builder(this)
                        .setTitle("Couldn't load episodes")
                        .setMessage(e.message)
                        .setPositiveButton("Close") { _, _ -> finish() }
                        .show()
                }
            }
        }
    }

    private fun updateTitle() {
        val star = if (Store.isFavSeries(seriesId)) "  ★" else ""
        findViewById<TextView>(R.id.title).text = seriesName + star
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // This acts only once an id is set, and it returns true so the key goes no further.
        if (keyCode == KeyEvent.KEYCODE_MENU && seriesId.isNotEmpty()) {
            val added = Store.toggleFavSeries(seriesId)
            updateTitle()
            Toast.makeText(this,
                if (added) "Added to favorites" else "Removed from favorites",
                Toast.LENGTH_SHORT).show()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun onLoaded(rows: List<Row>, plot: String) {
        // On an empty result, all and seasons stay empty, so both panes stay blank.
        if (rows.isEmpty()) { statusView.text = "No episodes found"; return }
        all = rows
        // distinct keeps first-seen order, so seasons appear in the order the episodes arrive, not
        // sorted.
        seasons = rows.map { it.season }.distinct()
        val plotView = findViewById<TextView>(R.id.plot)
        // A plot passed in the Intent takes priority; the server plot fills in only when that one
        // is blank.
        if (plotView.text.isNullOrBlank()) plotView.text = plot
        statusView.text = "${rows.size} episodes in ${seasons.size} " +
            "season" + (if (seasons.size == 1) "" else "s") +
            "   •   Menu: add / remove favorite"

        // Open on the season of the first episode not yet finished.
        val pick = rows.firstOrNull { !Store.isFinished(it.channel.url) } ?: rows[0]
        // If every episode is finished, pick falls back to rows[0]. selSeason is set first so that
        // showSeason sees no change and notifies the row only once.
        selSeason = seasons.indexOf(pick.season).coerceAtLeast(0)
        seasonAdapter.notifyDataSetChanged()
        showSeason(selSeason)
        val pos = shown.indexOf(pick).coerceAtLeast(0)
        episodesView.scrollToPosition(pos)
        // The delay gives the list time to lay out the scrolled row; if the holder is still null,
        // focus is not moved.
        episodesView.postDelayed({
            episodesView.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus()
        }, 120)
    }

    private fun showSeason(i: Int) {
        val old = selSeason
        selSeason = i
        // Rebinds the old and new season rows so the isSelected highlight moves.
        if (old != i) seasonAdapter.notifyItemChanged(old)
        seasonAdapter.notifyItemChanged(i)
        // seasons[i] requires i to be within range of seasons.
        shown = all.filter { it.season == seasons[i] }
        episodeAdapter.notifyDataSetChanged()
        episodesView.scrollToPosition(0)
    }

    /**
     * Rebinds the episodes when returning, for example from the player, so the resume text and
     * finished marks follow Store.
     */
    override fun onResume() { super.onResume(); episodeAdapter.notifyDataSetChanged() }

    override fun onDestroy() { io.shutdown(); super.onDestroy() }

    // ── Seasons pane ─────────────────────────────────────────────────────

    private val seasonAdapter = SeasonAdapter()

    inner class SeasonAdapter : RecyclerView.Adapter<SeasonAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.title)
            val count: TextView = v.findViewById(R.id.count)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = layoutInflater.inflate(R.layout.item_group, parent, false)
            val h = VH(v)
            // Moving focus onto a season switches the episode list at once; pos is negative while
            // the holder is unbound.
            v.setOnFocusChangeListener { _, hasFocus ->
                val pos = h.bindingAdapterPosition
                if (hasFocus && pos >= 0 && pos != selSeason) showSeason(pos)
            }
            v.setOnClickListener { focusEpisodes() }
            // Right on key-down moves focus to the episodes and consumes the key; other keys
            // return false so normal focus handling runs.
            v.setOnKeyListener { _, k, e ->
                if (k == KeyEvent.KEYCODE_DPAD_RIGHT && e.action == KeyEvent.ACTION_DOWN) focusEpisodes()
                else false
            }
            return h
        }
        override fun onBindViewHolder(h: VH, position: Int) {
            val s = seasons[position]
            // Season number 0 is labelled Specials.
            h.title.text = if (s == 0) "Specials" else "Season $s"
            h.count.text = all.count { it.season == s }.toString()
            h.itemView.isSelected = (position == selSeason)
        }
        override fun getItemCount() = seasons.size
    }

    // ── Episodes pane ────────────────────────────────────────────────────

    private val episodeAdapter = EpisodeAdapter()

    inner class EpisodeAdapter : RecyclerView.Adapter<EpisodeAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.name)
            val info: TextView = v.findViewById(R.id.group)
            val mark: TextView = v.findViewById(R.id.star)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = layoutInflater.inflate(R.layout.item_channel, parent, false)
            val h = VH(v)
            v.setOnClickListener {
                // A negative position means the row is not bound, so the click is ignored.
                h.bindingAdapterPosition.takeIf { p -> p >= 0 }
                    ?.let { play(shown[it]) }
            }
            v.setOnKeyListener { _, k, e ->
                if (k == KeyEvent.KEYCODE_DPAD_LEFT && e.action == KeyEvent.ACTION_DOWN) focusSeasons()
                else false
            }
            return h
        }
        override fun onBindViewHolder(h: VH, position: Int) {
            val r = shown[position]
            h.name.text = "${r.num}.  " + (r.title.ifBlank { "Episode ${r.num}" })
            val url = r.channel.url
            h.info.text = when {
                // The !! relies on progress being non-null whenever isResumable is true; the first
                // value of the pair is what gets formatted.
                Store.isResumable(url) -> "stopped at " + formatTime(Store.progress(url)!!.first)
                r.minutes > 0 -> "${r.minutes} min"
                else -> ""
            }
            h.mark.text = "✓"
            h.mark.setTextColor(0xFF5FE08A.toInt())
            // INVISIBLE keeps the mark's space, so rows stay aligned whether or not they are
            // finished.
            h.mark.visibility = if (Store.isFinished(url)) View.VISIBLE else View.INVISIBLE
        }
        override fun getItemCount() = shown.size
    }

    private fun play(row: Row) {
        // Queues every episode of the series, not only the shown season, so playback can run
        // across seasons; the index is the row's place in all.
        Library.queue = all.map { it.channel }
        Library.queueIndex = all.indexOf(row)
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    private fun focusEpisodes(): Boolean {
        // Returns true even with no episodes, so the key is still consumed.
        if (shown.isEmpty()) return true
        val lm = episodesView.layoutManager as LinearLayoutManager
        // Gives -1 when no row is fully visible, which is coerced to the first row.
        val pos = lm.findFirstCompletelyVisibleItemPosition().coerceAtLeast(0)
        episodesView.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus()
        return true
    }

    private fun focusSeasons(): Boolean {
        // The holder is null when the season row is off screen, and focus then stays where it is.
        seasonsView.findViewHolderForAdapterPosition(selSeason)?.itemView?.requestFocus()
        return true
    }
}
