package app.cybevio

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.Executors

/** Netflix-style home: tabs + one horizontal rail per category. */
class HomeActivity : AppCompatActivity() {

    private lateinit var rowsView: RecyclerView
    private lateinit var heroTitle: TextView
    private lateinit var heroMeta: TextView
    private lateinit var heroPlot: TextView
    private lateinit var heroImg: ImageView
    private lateinit var status: TextView

    private var loading = false
    private val io = Executors.newSingleThreadExecutor()

    // background worker that turns the raw library into the visible rows
    private val calc = Executors.newSingleThreadExecutor()
    private var rows: List<Row> = emptyList()
    private val handler = Handler(Looper.getMainLooper())
    private var heroToken = 0   // guards delayed hero fills against stale/late responses
    private val rowAdapter = RowAdapter()
    // one shared tile pool across every row
    private val pool = RecyclerView.RecycledViewPool()
    private var focusedOnce = false   // only auto-grab focus the first time rows appear

    data class Row(val title: String, val tiles: List<Tile>)
    data class Tile(
        val title: String,
        val image: String?,
        val channel: Channel? = null,
        val series: Series? = null,
        val progress: Int = -1,   // 0..100, -1 = none
        val live: Boolean = false,
        val fav: Boolean = false   // show a ★ badge
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Without an account the activity finishes before setContentView, so the lateinit views
         * are never set.
         */
        if (Store.account == null) {
            startActivity(Intent(this, MainActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_home)
        rowsView = findViewById(R.id.rows)
        heroTitle = findViewById(R.id.heroTitle)
        heroMeta = findViewById(R.id.heroMeta)
        heroPlot = findViewById(R.id.heroPlot)
        heroImg = findViewById(R.id.heroImg)
        status = findViewById(R.id.homeStatus)

        rowsView.layoutManager = LinearLayoutManager(this)
        rowsView.itemAnimator = null
        rowsView.adapter = rowAdapter

        // nav buttons
        listOf(
            R.id.tabHome to "", R.id.tabLive to "live", R.id.tabMovies to "movies",
            R.id.tabShows to "shows", R.id.tabSearch to "search", R.id.tabSettings to "settings"
        ).forEach { (id, go) ->
            findViewById<TextView>(id).apply {
                isSelected = go.isEmpty()          // Home is the initial screen
                // Home has no click listener. The DOWN key is consumed only if focusFirstTile
                // succeeds; otherwise normal focus movement applies.
                if (go == "search") setOnClickListener { chooseSearch() }
                else if (go.isNotEmpty()) setOnClickListener { openBrowser(go) }
                // pressing DOWN from any nav tab goes to the rows
                setOnKeyListener { _, keyCode, e ->
                    keyCode == KeyEvent.KEYCODE_DPAD_DOWN && e.action == KeyEvent.ACTION_DOWN && focusFirstTile()
                }
            }
        }
        // auto-resume last channel on fresh launch
        if (savedInstanceState == null && Store.autoPlay && Store.lastUrl != null && !Library.autoPlayDone) {
            // Rows still load below, so home is ready when the user returns from the live screen.
            openBrowser("live")
        }
        load()
    }

    /**
     * The isInitialized check covers the finish-early path in onCreate, where the views were never
     * assigned.
     */
    override fun onResume() {
        super.onResume()
        // refresh "continue watching" after returning from player / browser
        if (Store.account != null && ::rowsView.isInitialized) refresh()
    }

    override fun onDestroy() {
        // A hero fill still waiting would hand work to the stopped io thread.
        handler.removeCallbacksAndMessages(null)
        io.shutdown(); calc.shutdown()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Menu button -> Settings
        if (keyCode == KeyEvent.KEYCODE_MENU) { openBrowser("settings"); return true }
        return super.onKeyDown(keyCode, event)
    }

    private fun chooseSearch() {
        val names = arrayOf("Live TV", "Movies", "Shows")
        // Indexed in parallel with names; the dialog passes the chosen index.
        val targets = arrayOf("search_live", "search_movies", "search_shows")
        AlertDialog.Builder(this).setTitle("Search in")
            .setItems(names) { _, w -> openBrowser(targets[w]) }
            .setNegativeButton("Cancel", null).show()
    }


    private fun openBrowser(go: String) =
        startActivity(Intent(this, MainActivity::class.java).putExtra("go", go))

    private fun load() {
        val acc = Store.account ?: return
        // Blocks a second load while one is running. The flag is cleared in the finally block on
        // the io thread, even after an OutOfMemoryError.
        if (loading) return
        loading = true
        status.text = "Loading your lists… the first time can take a minute."
        status.visibility = View.VISIBLE
        io.execute {
            try {
                // stream the lists in, refreshing rows after each so the home
                // populates progressively instead of waiting on all three
                if (Library.movies == null) { Library.movies = Xtream.loadMovies(this, acc); refresh() }
                if (Library.series == null) { Library.series = Xtream.loadSeries(this, acc); refresh() }
                if (Library.live == null)  { Library.putLive(Xtream.loadLive(this, acc, Store.liveExt)); refresh() }
                runOnUiThread { status.visibility = View.GONE }
            } catch (e: Exception) {
                runOnUiThread { status.text = "Couldn't load your lists: ${e.message}. Open Settings to check your login." }
            } catch (oom: OutOfMemoryError) {
                runOnUiThread { status.text = "Your lists are too large for this device's memory." }
            } finally { loading = false }
        }
    }

    private fun refresh() {
        // compute the rows OFF the main thread, apply only if they changed
        calc.execute {
            val fresh = computeRows()
            runOnUiThread {
                // Row and Tile are data classes, so == compares them field by field, and an
                // identical recomputation skips the rebind and any focus loss.
                if (fresh == rows) return@runOnUiThread   // no change -> skip re-draw
                rows = fresh
                rowAdapter.items = fresh
                rowAdapter.notifyDataSetChanged()
                // safety net: if focus is still nowhere (lost when the rows rebuilt),
                // bring it back shortly after the layout settles
                rowsView.postDelayed({ if (currentFocus == null) focusFirstTile() }, 200)
                // and the very first time rows appear, grab focus for instant D-pad
                if (fresh.isNotEmpty() && !focusedOnce) { focusedOnce = true; rowsView.postDelayed({ focusFirstTile() }, 200) }
            }
        }
    }

    private fun vis(section: String, group: String) = !Store.hidden(section).contains(group)

    private fun progressOf(ch: Channel): Int {
        val (pos, dur) = Store.progress(ch.url) ?: return -1
        // Percentage of the position over the duration, e.g. pos 1800, dur 3600 gives 50. A zero
        // or negative duration gives -1 (no bar).
        return if (dur > 0) (pos * 100 / dur).toInt().coerceIn(0, 100) else -1
    }

    /** Build the rows from the raw library. Runs on the calc thread (no UI touch). */
    private fun computeRows(): List<Row> {
        val out = mutableListOf<Row>()
        fun add(title: String, tiles: List<Tile>) {
            // Empty rows are dropped, so any row, including "Continue watching", may be missing.
            if (tiles.isNotEmpty()) out.add(Row(title, tiles))
        }

        // Continue watching — movies + shows + episodes
        val cw = (Store.continueList(false) + Store.continueList(true)).map {
            Tile(it.name, it.poster, it, progress = progressOf(it))
        }
        add("Continue watching", cw)

        val movies = Library.movies?.items?.filter { vis("movies", it.group) } ?: emptyList()
        val shows = Library.series?.items?.filter { vis("shows", it.group) } ?: emptyList()
        val live = Library.live?.items?.filter { vis("live", it.group) } ?: emptyList()

        // Recently added (from provider "added" timestamp)
        add("Recently added movies",
            movies.filter { it.added > 0 }.sortedByDescending { it.added }.take(30)
                .map { Tile(it.name, it.poster, it, fav = Store.isFav(it.url)) })
        add("Recently added shows",
            shows.filter { it.added > 0 }.sortedByDescending { it.added }.take(30)
                .map { Tile(it.name, it.cover, series = it, fav = Store.isFavSeries(it.id)) })

        // Favorites (movies + shows)
        val favs = movies.filter { Store.isFav(it.url) }.map { Tile(it.name, it.poster, it, fav = true) } +
                shows.filter { Store.isFavSeries(it.id) }.map { Tile(it.name, it.cover, series = it, fav = true) }
        // Movies come before shows, so 40 or more favourite movies leave no room for shows.
        add("Favorites", favs.take(40))

        // Favorite channels + recently watched channels
        add("Favorite channels",
            live.filter { Store.isFav(it.url) }.take(40).map { Tile(it.name, it.poster, it, live = true, fav = true) })
        // Recent URLs that Library.find can't resolve are dropped, and so are hidden groups; the
        // recent order is kept, up to 20.
        val recentLive = Store.recentUrls().mapNotNull { Library.find(it) }
            .filter { vis("live", it.group) }.take(20).map { Tile(it.name, it.poster, it, live = true, fav = Store.isFav(it.url)) }
        add("Recently watched channels", recentLive)

        return out
    }

    // ---- row adapter (each row has its own horizontal tile rail) ----
    private inner class RowAdapter : RecyclerView.Adapter<RowAdapter.VH>() {
        var items: List<Row> = emptyList()
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.rowTitle)
            val rail: RecyclerView = v.findViewById(R.id.rail)
            val tiles = TileAdapter()
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false)
            return VH(v).also {
                it.rail.layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
                it.rail.itemAnimator = null
                // share one tile pool across all horizontal rails
                it.rail.setRecycledViewPool(pool)
                it.rail.adapter = it.tiles
            }
        }
        override fun onBindViewHolder(h: VH, position: Int) {
            val row = items[position]
            h.title.text = row.title
            h.tiles.row = row
            h.tiles.notifyDataSetChanged()
        }
        override fun getItemCount() = items.size
    }

    private fun focusFirstTile(): Boolean {
        // Returns null until row 0 and its first tile are laid out. That is why callers retry
        // after a 200ms delay.
        val rowVH = rowsView.findViewHolderForAdapterPosition(0) ?: return false
        val rail = rowVH.itemView.findViewById<RecyclerView>(R.id.rail) ?: return false
        val tileVH = rail.findViewHolderForAdapterPosition(0) ?: return false
        return tileVH.itemView.requestFocus()
    }

    // Items without an Xtream movie id (vodId == null) are resolved to the matching
    // movie from the full Library list (url match) so the details screen can fetch the plot.
    private fun movieWithId(c: Channel): Channel {
        // Linear scan of all movies by URL; without a match the original is returned, still
        // without an id.
        if (c.vodId != null) return c
        return Library.movies?.items?.firstOrNull { it.url == c.url } ?: c
    }

    private inner class TileAdapter : RecyclerView.Adapter<TileAdapter.VH>() {
        var row: Row = Row("", emptyList())
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val img: ImageView = v.findViewById(R.id.img)
            val prog: ProgressBar = v.findViewById(R.id.prog)
            val star: TextView = v.findViewById(R.id.star)
            val title: TextView = v.findViewById(R.id.title)
            // The shared pool hands holders between rows: the row is that of the adapter that bound this one.
            val row: Row get() = (bindingAdapter as TileAdapter).row
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_tile, parent, false)
            val vh = VH(v)
            // The position and row are read when the event fires, not when the view is created,
            // because the holder is rebound to other tiles and rows. A negative position means the
            // holder is unbound.
            v.popOnFocus { val i = vh.bindingAdapterPosition; if (i >= 0) showHero(vh.row.tiles[i]) }
            v.setOnClickListener { val i = vh.bindingAdapterPosition; if (i >= 0) onClick(vh.row, vh.row.tiles[i]) }
            // Returning true consumes the long press, so no click follows.
            v.setOnLongClickListener { val i = vh.bindingAdapterPosition; if (i >= 0) onLongClick(vh.row, vh.row.tiles[i]); true }
            return vh
        }
        override fun onBindViewHolder(h: VH, position: Int) {
            val tile = row.tiles[position]
            h.title.text = tile.title
            // channels: show the logo fully (FIT) so it isn't cropped/zoomed;
            // posters/covers: fill the square (CROP)
            h.img.scaleType = if (tile.live) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
            val d = resources.displayMetrics.density
            // The 100×150 dp size is converted to pixels; at density 2.0 that is 200×300.
            Images.load(h.img, tile.image, (100 * d).toInt(), (150 * d).toInt())
            // The bar shows only when progress is partial: 0, 100 and -1 (none) hide it.
            h.prog.visibility = if (tile.progress in 1..99) View.VISIBLE else View.GONE
            // -1 becomes 0 so the bar never gets a negative value.
            h.prog.progress = tile.progress.coerceAtLeast(0)
            h.star.visibility = if (tile.fav) View.VISIBLE else View.GONE
        }
        override fun getItemCount() = row.tiles.size
    }

    private fun onClick(row: Row, tile: Tile) {
        val series = tile.series
        val channel = tile.channel
        if (series != null) {
            startActivity(Intent(this, SeriesActivity::class.java)
                .putExtra("id", series.id).putExtra("name", series.name)
                .putExtra("cover", series.cover).putExtra("plot", series.plot))
        } else if (channel != null && tile.live) {
            // The whole row becomes the player queue so the player can step through neighbouring
            // channels. indexOf gives -1 if the channel is missing, which is clamped to 0.
            Library.queue = row.tiles.mapNotNull { it.channel }
            Library.queueIndex = Library.queue.indexOf(channel).coerceAtLeast(0)
            startActivity(Intent(this, PlayerActivity::class.java))
        } else if (channel != null && channel.episode) {
            Library.queue = listOf(channel)
            Library.queueIndex = 0
            startActivity(Intent(this, PlayerActivity::class.java))
        } else if (channel != null) {
            // open the details screen (plot + Play), not the player directly —
            // resolve the id so the details screen can fetch the plot
            MovieActivity.open(this, movieWithId(channel))
        }
    }

    // Long-press: favorite toggle. On the "Continue watching" row give a richer menu
    // (favorite / remove from continue watching / cancel).
    private fun onLongClick(row: Row, tile: Tile) {
        val channel = tile.channel
        // Matches the row by its title, so this text must stay identical to the one used when the
        // row is built.
        if (row.title == "Continue watching" && channel != null) {
            continueMenu(channel, tile)
        } else {
            toggleFavorite(tile)
        }
    }

    private fun continueMenu(c: Channel, tile: Tile) {
        val options = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()
        // Episodes get no favourite option. options and actions must stay index-aligned for the
        // dialog.
        if (!c.episode) {
            val fav = Store.isFav(c.url)
            options.add(if (fav) "Remove from favorites" else "Add to favorites")
            actions.add { toggleFavorite(tile) }
        }
        options.add("Remove from Continue watching")
        actions.add {
            Store.removeContinue(c.url)
            Toast.makeText(this, "Removed: ${tile.title}", Toast.LENGTH_SHORT).show()
            refresh()
        }
        AlertDialog.Builder(this).setTitle(tile.title)
            .setItems(options.toTypedArray()) { _, w -> actions[w]() }
            .setNegativeButton("Cancel", null).show()
    }

    private fun toggleFavorite(tile: Tile) {
        val series = tile.series
        val channel = tile.channel
        val nowFav = when {
            series != null -> Store.toggleFavSeries(series.id)
            // Episodes can't be favourited here; after the toast the method returns without
            // refreshing.
            channel != null && !channel.episode -> Store.toggleFav(channel.url)
            else -> {
                Toast.makeText(this, "Open the show to add it to favorites", Toast.LENGTH_SHORT).show()
                return
            }
        }
        Toast.makeText(this,
            if (nowFav) "Added to favorites: ${tile.title}" else "Removed from favorites",
            Toast.LENGTH_SHORT).show()
        refresh()
    }


    // Debounce the (slow) network plot fetch: image + quick meta show instantly,
    // plot loads only if the cursor rests on the tile ~350ms. Holding D-pad never
    // fires a request per frame. Token guards against stale responses.
    private fun showHero(tile: Tile) {
        // Each call takes a new token, so a delayed plot fill from an earlier tile sees a newer
        // heroToken and drops itself, both before the request is sent and before its result is
        // shown.
        val token = ++heroToken
        heroTitle.text = tile.title
        heroPlot.text = ""
        val d = resources.displayMetrics.density
        Images.load(heroImg, tile.image, (96 * d).toInt(), (140 * d).toInt())
        val series = tile.series
        val channel = tile.channel
        when {
            series != null -> { heroMeta.text = "Show"; heroPlot.text = series.plot }
            tile.live -> { heroMeta.text = "Live  •  ${channel?.group ?: ""}" }
            channel != null -> {
                heroMeta.text = if (channel.episode) "Episode" else "Movie"
                val acc = Store.account
                val vodId = movieWithId(channel).vodId
                if (!channel.episode && acc != null && vodId != null) {
                    handler.postDelayed({
                        // Checked again here so that a focus change within 350ms sends no request
                        // at all.
                        if (token != heroToken) return@postDelayed    // focus moved on
                        // io is a single thread shared with list loading, so plot requests wait
                        // until any list load still running has finished.
                        io.execute {
                            val info = try { Xtream.vodSummary(this, acc, vodId) } catch (e: Exception) { "" }
                            // The summary is split at the first blank line: text before it is
                            // meta, text after it is the plot. For "2019 • 2h\n\nA heist", meta is
                            // "2019 • 2h" and plot is "A heist". With no blank line, meta is ""
                            // and the whole text is the plot. On failure info is "", so the plot
                            // stays empty.
                            val meta = info.substringBefore("\n\n", "")
                            val plot = if ("\n\n" in info) info.substringAfter("\n\n") else info
                            runOnUiThread {
                                if (token != heroToken) return@runOnUiThread
                                // only overwrite the meta with real info if we actually got some
                                if (meta.isNotBlank() && "\n\n" in info) heroMeta.text = meta
                                heroPlot.text = plot   // plot only
                            }
                        }
                    }, 350)
                }
            }
        }
    }
}
