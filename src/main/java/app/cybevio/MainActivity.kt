/*
 * Drives the main browsing screen: a tab row, a category list on the left, and a panel on the
 * right that shows either a channel list (live) or a poster grid (movies, shows). Content comes
 * from the process-wide Library, which is filled either by account loaders on the single `io`
 * executor or by parsing a downloaded M3U file; every UI update from those jobs goes back through
 * runOnUiThread. buildGroups rebuilds the category rows for the current `section` and picks one,
 * then showGroup fills the panel from that row, so `section`, `groupItems` and `selected` must
 * agree before either runs. Settings, logins, parental PIN, phone setup through a local server and
 * app updates are all handled by dialogs opened from here.
 */
package app.cybevio

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.Executors

// Formats a duration in milliseconds as h:mm:ss, or m:ss when under an hour.
fun formatTime(ms: Long): String {
    // Negative input clamps to 0. For example, 3_725_000 ms gives s=3725, h=1, m=2, x=5, so
    // "1:02:05"; 65_000 ms gives "1:05".
    val s = (ms / 1000).coerceAtLeast(0); val h = s / 3600; val m = s % 3600 / 60; val x = s % 60
    // Minutes are zero-padded only when an hour field comes before them.
    return if (h > 0) "%d:%02d:%02d".format(h, m, x) else "%d:%02d".format(m, x)
}

/**
 * Works in two modes chosen by Store: with a saved account, all three sections exist; with only a
 * playlist URL, the Movies and Shows tabs are hidden and only live content loads.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The ordinal indexes `tabs`, so LIVE, MOVIES and SHOWS must stay in the same order as the
     * first three tab views.
     */
    enum class Section { LIVE, MOVIES, SHOWS }

    /**
     * Kinds of rows in the category list. Every kind except GROUP is a fixed row that buildGroups
     * adds ahead of the provider's categories, and showGroup picks the panel contents by kind.
     */
    enum class Kind { FAVORITES, RECENT, CONTINUE, NEW, SEARCH, ALL, GROUP }

    /**
     * `count` is the number shown next to the title. After a rebuild, rows are matched by kind and
     * title together, so two GROUP rows are told apart only by title.
     */
    data class GroupItem(val kind: Kind, val title: String, val count: Int)

    /**
     * One cell of the poster grid. moviePoster and seriesPoster each set exactly one of `channel`
     * (a movie or episode) or `series`, and onPosterClick and the favorite code branch on which
     * one is set.
     */
    data class Poster(
        val title: String,
        val image: String?,
        val channel: Channel?,
        val series: Series?,
    )

    /**
     * A single thread, so loads queued here run one after another; a later request waits until an
     * earlier one finishes.
     */
    private val io = Executors.newSingleThreadExecutor()

    // Views
    private lateinit var groupsView: RecyclerView
    private lateinit var channelsView: RecyclerView
    private lateinit var postersView: RecyclerView
    private lateinit var statusView: TextView
    private lateinit var hintView: TextView
    private lateinit var setupAddress: TextView
    private lateinit var setupPanel: View
    /**
     * The main browsing area. Its visibility is how onResume tells whether setup or browsing is on
     * screen.
     */
    private lateinit var content: View
    /**
     * Order is Live, Movies, Shows, Search, Settings; the first three positions match the Section
     * ordinals.
     */
    private lateinit var tabs: List<TextView>

    // Adapters
    private val groupAdapter = GroupAdapter()
    private val channelAdapter = ChannelAdapter()
    private val posterAdapter = PosterAdapter()

    // State
    private var section = Section.LIVE
    /**
     * Rows of the category list. groupAdapter.items holds a copy made with toList after each
     * change, so both must be updated together.
     */
    private val groupItems = ArrayList<GroupItem>()
    /**
     * Index into groupItems of the highlighted row. showGroup keeps it current, and buildGroups
     * uses it to find the same row again after a rebuild.
     */
    private var selected = 0

    /**
     * The channel list on screen. It is also handed to play as the queue, and onResume compares it
     * by identity with Library.queue.
     */
    private var shownChannels: List<Channel> = emptyList() // live panel
    private var shownPosters: List<Poster> = emptyList() // movie/series panel
    /**
     * openSection clears the query and both result lists; searchItem reads them to title and count
     * the Search row.
     */
    private var searchQuery = ""
    private var searchChannels: List<Channel> = emptyList()
    private var searchPosters: List<Poster> = emptyList()

    /**
     * Set when search is asked for before the Search row exists; buildGroups uses it once and
     * clears it.
     */
    private var pendingSearch = false
    /**
     * The last account tried. It prefills the login form after a failure or an Edit, and a
     * successful login clears it.
     */
    private var lastTry: XtreamAccount? = null
    /**
     * Keeps maybeAutoPlay to once per activity instance; Library.autoPlayDone does the same across
     * instances.
     */
    private var firstLiveLoaded = false

    /**
     * The local setup server. Only one runs at a time, because startServer stops any previous one
     * first.
     */
    private var server: SetupServer? = null
    /**
     * Non-null while the phone setup dialog is open; onStop keeps the server running in that case.
     */
    private var phoneDialog: AlertDialog? = null

    // ---------------- lifecycle ----------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        groupsView = findViewById(R.id.groups)
        channelsView = findViewById(R.id.channels)
        postersView = findViewById(R.id.posters)
        statusView = findViewById(R.id.status)
        hintView = findViewById(R.id.hint)
        content = findViewById(R.id.content)
        setupPanel = findViewById(R.id.setupPanel)
        setupAddress = findViewById(R.id.setupAddress)

        // Views are collected in Section ordinal order first, so `tabs[s.ordinal]` finds a
        // section's tab.
        tabs = listOf(R.id.tabLive, R.id.tabMovies, R.id.tabShows, R.id.tabSearch, R.id.tabSettings)
            .map { findViewById<TextView>(it) }
        tabs[0].setOnClickListener { openSection(Section.LIVE) }
        tabs[1].setOnClickListener { openSection(Section.MOVIES) }
        tabs[2].setOnClickListener { openSection(Section.SHOWS) }
        tabs[3].setOnClickListener { searchHere() }
        // The Home tab is not in `tabs`, so it gets its own down-key handler. CLEAR_TOP with
        // SINGLE_TOP returns to an existing home screen instead of stacking a new one.
        findViewById<TextView>(R.id.tabHome).apply {
            setOnClickListener {
                startActivity(
                    Intent(this@MainActivity, HomeActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                )
            }
            // True only for the key-down event, so the matching key-up still passes through;
            // focusGroups always returns true.
            setOnKeyListener { _, keyCode, event ->
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                    event.action == KeyEvent.ACTION_DOWN && focusGroups()
            }
        }
        tabs[4].setOnClickListener { openSettings() }

        // Every tab moves down to the selected category.
        tabs.forEach {
            it.setOnKeyListener { _, keyCode, event ->
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                    event.action == KeyEvent.ACTION_DOWN && focusGroups()
            }
        }

        groupsView.layoutManager = LinearLayoutManager(this)
        channelsView.layoutManager = LinearLayoutManager(this)
        // SPAN columns; the poster key handler uses the same SPAN to find the top row and the left
        // column.
        postersView.layoutManager = GridLayoutManager(this, SPAN)
        // With no item animator, the full-list notifyDataSetChanged calls swap contents without
        // change animations.
        listOf(groupsView, channelsView, postersView).forEach { it.itemAnimator = null }
        groupsView.adapter = groupAdapter
        channelsView.adapter = channelAdapter
        postersView.adapter = posterAdapter

        findViewById<Button>(R.id.btnXtream).setOnClickListener { askForXtream() }
        findViewById<Button>(R.id.btnUrl).setOnClickListener { askForUrl() }

        // Nothing is configured yet, so show setup and stop here: no section loads and the tab
        // setup below is skipped.
        if (Store.account == null && Store.playlistUrl.isNullOrBlank()) {
            showSetup()
            maybeCheckUpdate()
            return
        }

        setTabsForMode()
        // `go` is an optional extra from the screen that started this one. A value starting with
        // "search" opens search once the list is ready, and its ending picks the section; for
        // example, "searchmovies" gives Movies with search pending.
        val go = intent.getStringExtra("go") ?: ""
        if (go.startsWith("search")) pendingSearch = true
        openSection(
            when {
                go.endsWith("movies") -> Section.MOVIES
                go.endsWith("shows") -> Section.SHOWS
                else -> Section.LIVE
            }
        )
        // Settings opens over the live section, because "settings" matches neither ending above.
        if (go == "settings") openSettings()
        maybeCheckUpdate()
    }

    override fun onResume() {
        super.onResume()
        // Live only restores focus; the other sections recount Favorites and Continue watching,
        // which other screens may have changed.
        if (content.visibility == View.VISIBLE && section == Section.LIVE) {
            // Returning from the player: put focus back on the channel just watched.
            if (Library.queue === shownChannels && shownChannels.isNotEmpty()) {
                // Clamps the stored index to the shown list; for example, index 12 in a 10-item
                // list focuses item 9.
                val idx = Library.queueIndex.coerceIn(0, shownChannels.size - 1)
                channelsView.scrollToPosition(idx)
                // The delay gives the list time to lay out the scrolled-to row; if the holder is
                // still missing, no focus is set.
                channelsView.postDelayed({
                    channelsView.findViewHolderForAdapterPosition(idx)?.itemView?.requestFocus()
                }, 80)
            }
        } else if (content.visibility == View.VISIBLE) {
            refreshDynamic()
        }
    }

    override fun onStop() {
        super.onStop()
        // The setup server stays up while the phone dialog is open or while nothing is configured,
        // since setup still needs it; otherwise it stops when the screen leaves view.
        if (phoneDialog == null && (Store.account != null || Store.playlistUrl != null)) {
            stopServer()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The remote's Menu key opens settings from anywhere on this screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openSettings()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // ---------------- setup / mode ----------------

    private fun showMain() {
        setupPanel.visibility = View.GONE
        content.visibility = View.VISIBLE
    }

    private fun showSetup() {
        content.visibility = View.GONE
        setupPanel.visibility = View.VISIBLE
        // startServer returns null when the server can't start or no local IP is found; the text
        // then points to the on-screen forms instead.
        val url = startServer()
        setupAddress.text = if (url != null) {
            "Easiest: on your phone (same Wi-Fi) open\n$url\nand enter your login there."
        } else {
            "Enter your login below."
        }
        findViewById<Button>(R.id.btnXtream).requestFocus()
    }

    private fun setTabsForMode() {
        // Movies and Shows exist only with an account; a playlist supplies live content only.
        val xt = Store.account != null
        tabs[1].visibility = if (xt) View.VISIBLE else View.GONE // Movies
        tabs[2].visibility = if (xt) View.VISIBLE else View.GONE // Shows
    }

    private fun openSection(s: Section) {
        section = s
        // Entering a section, even the same one again, drops any search, so the Search row starts
        // empty.
        searchQuery = ""
        searchChannels = emptyList()
        searchPosters = emptyList()
        // Highlights the tab whose index equals the ordinal; the Search and Settings tabs are
        // never selected this way.
        tabs.forEachIndexed { i, t -> t.isSelected = i == s.ordinal }
        showMain()

        // Playlist mode: everything comes from the M3U file, with the cached copy shown first.
        if (Store.account == null) {
            loadPlaylist(false)
            return
        }
        val ready = when (s) {
            Section.LIVE -> Library.live != null
            Section.MOVIES -> Library.movies != null
            Section.SHOWS -> Library.series != null
        }
        // Lists already in Library are reused. Only missing ones are fetched. A live list that home
        // loaded first still gets the resume-last-channel check.
        if (ready) { buildGroups(null); if (s == Section.LIVE) maybeAutoPlay() } else loadXtream(s)
    }

    /**
     * Empties the category list and all panels. `selected` is left as it is, so the next
     * buildGroups finds no previous row to restore and falls back to its defaults.
     */
    private fun clearLists() {
        groupItems.clear()
        groupAdapter.items = emptyList()
        groupAdapter.notifyDataSetChanged()
        shownChannels = emptyList()
        channelAdapter.items = emptyList()
        channelAdapter.notifyDataSetChanged()
        shownPosters = emptyList()
        posterAdapter.items = emptyList()
        posterAdapter.notifyDataSetChanged()
    }

    /**
     * Shows the error in the status line and in a dialog. Try again reruns openSection for
     * whatever section is active when the button is pressed.
     */
    private fun showError(title: String, message: String?) {
        statusView.text = "$title: $message"
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage("$message\n\nCheck your login in Settings, or try again.")
            .setPositiveButton("Settings") { _, _ -> openSettings() }
            .setNeutralButton("Try again") { _, _ -> openSection(section) }
            .setNegativeButton("Close", null)
            .show()
    }

    // ---------------- Xtream ----------------

    private fun loadXtream(s: Section) {
        // Without an account there is nothing to load; openSection only calls this after checking
        // that one is set.
        val acc = Store.account ?: return
        clearLists()
        statusView.text = when (s) {
            Section.LIVE -> "Loading live channels…"
            Section.MOVIES -> "Loading movies… (first load can take a minute)"
            Section.SHOWS -> "Loading shows… (first load can take a minute)"
        }
        // Runs on `io`. The result is stored in Library even if the user has switched sections, so
        // it can be reused later; the panels are rebuilt only when `section` still matches.
        io.execute {
            try {
                when (s) {
                    // putLive also rebuilds the key index behind Library.find, which auto-play and
                    // Recently watched depend on.
                    Section.LIVE -> Library.putLive(Xtream.loadLive(this, acc, Store.liveExt))
                    Section.MOVIES -> Library.movies = Xtream.loadMovies(this, acc)
                    Section.SHOWS -> Library.series = Xtream.loadSeries(this, acc)
                }
                runOnUiThread {
                    if (section == s) {
                        buildGroups(null)
                        if (s == Section.LIVE) maybeAutoPlay()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (section == s) showError("Couldn't load", e.message ?: e.javaClass.simpleName)
                }
            } catch (e: OutOfMemoryError) {
                runOnUiThread {
                    if (section == s) showError("Not enough memory", "This list is too large for this device.")
                }
            }
        }
    }

    // ---------------- account handling ----------------

    private fun applyAccount(a: XtreamAccount) {
        // Remembered so a failed attempt can be retried with the same values prefilled.
        lastTry = a
        showMain()
        clearLists()
        statusView.text = "Checking login…"
        io.execute {
            // The login result is treated as error text, with null meaning success; a thrown
            // exception also becomes a message, so `err` alone decides the branch.
            val err = try {
                Xtream.login(a)
            } catch (e: Exception) {
                "Couldn't reach the server: ${e.message}"
            }
            runOnUiThread {
                if (err != null) {
                    AlertDialog.Builder(this)
                        .setTitle("Login failed")
                        .setMessage(err)
                        .setPositiveButton("Try again") { _, _ -> askForXtream() }
                        .setNegativeButton("Close", null)
                        .show()
                    // After a failure, go back to setup if nothing was ever configured; otherwise
                    // reload whatever was showing.
                    if (Store.account == null && Store.playlistUrl.isNullOrBlank()) {
                        showSetup()
                    } else {
                        openSection(section)
                    }
                } else {
                    // On success the account replaces any playlist, and the cached lists, Library
                    // and the auto-play guard are reset so the new account's content loads fresh.
                    lastTry = null
                    Store.account = a
                    Store.playlistUrl = null
                    // Drops the previous account's saved lists before the first load.
                    Xtream.clearCache(this) // new account -> fresh lists
                    Library.clear()
                    // Once an account is configured, the phone setup server is no longer needed.
                    stopServer()
                    firstLiveLoaded = false
                    setTabsForMode()
                    openSection(Section.LIVE) // validated once; everything else is lazy
                }
            }
        }
    }

    private fun setPlaylist(url: String) {
        val u = url.trim()
        // Only http(s) links are accepted, the same rule M3uParser applies to stream URLs.
        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            Toast.makeText(this, "The link must start with http:// or https://", Toast.LENGTH_LONG).show()
            return
        }
        Store.playlistUrl = u
        Store.account = null
        // Removes the previous playlist's cached file and loaded lists before the new link loads.
        Repo.cacheFile(this).delete()
        Library.clear()
        stopServer()
        firstLiveLoaded = false
        setTabsForMode()
        // Set directly instead of through openSection, because the load below is forced.
        section = Section.LIVE
        loadPlaylist(true)
    }

    private fun loadPlaylist(force: Boolean) {
        val src = Store.playlistUrl
        // No link is saved, so go back to setup.
        if (src.isNullOrBlank()) {
            showSetup()
            return
        }
        showMain()
        statusView.text = "Loading playlist…"
        io.execute {
            val file = Repo.cacheFile(this)
            var shownCache = false
            try {
                // Stale means missing or older than six hours: 6 * 3600_000 ms = 21_600_000 ms.
                val stale = !file.exists() || System.currentTimeMillis() - file.lastModified() > 6 * 3600_000L
                // Cache first: a saved copy is shown right away unless a download is forced, and a
                // stale copy shows "Refreshing…" in the status line.
                if (file.exists() && !force) {
                    // Parsed on `io`; the UI block below swaps the result into Library and
                    // rebuilds the panels.
                    val items = M3uParser.parse(file)
                    runOnUiThread {
                        Library.putLive(items)
                        buildGroups(if (stale) "Refreshing…" else null)
                        maybeAutoPlay()
                    }
                    // Records whether something usable is on screen, so a later download failure
                    // only updates the status line instead of opening an error dialog.
                    shownCache = items.isNotEmpty()
                }
                // Downloads only when forced or stale. For example, a file saved two hours ago
                // without force is parsed once and not downloaded.
                if (force || stale) {
                    Repo.download(src, file)
                    val items = M3uParser.parse(file)
                    // Both UI blocks run in order on the main thread, so the downloaded list
                    // replaces the cached one.
                    runOnUiThread {
                        Library.putLive(items)
                        buildGroups(null)
                        maybeAutoPlay()
                    }
                    shownCache = true
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (shownCache) statusView.text = "Couldn't refresh (${e.message}); using saved copy"
                    else showError("Couldn't load playlist", e.message)
                }
            }
        }
    }

    private fun maybeAutoPlay() {
        // Runs at most once per activity and once per process. Both flags are set before the
        // checks below, so a missing last URL or channel still uses up the chance.
        if (firstLiveLoaded || Library.autoPlayDone) return
        firstLiveLoaded = true
        Library.autoPlayDone = true
        val last = Store.lastUrl ?: return
        val ch = Library.find(last) ?: return
        val list = liveItems()
        // The queue is the filtered live list, so a channel in a hidden category gives index -1
        // and play does nothing.
        if (Store.autoPlay) play(list, list.indexOf(ch))
    }

    // ---------------- left panel (groups) ----------------

    private fun searchItem() = GroupItem(
        Kind.SEARCH,
        if (searchQuery.isEmpty()) "Search…" else "Search: $searchQuery",
        if (section == Section.LIVE) searchChannels.size else searchPosters.size,
    )

    /**
     * Rebuilds the category rows for the current section: fixed rows first, then the visible
     * provider categories with their sizes. `note` replaces the status line once the panel is
     * filled.
     */
    private fun buildGroups(note: String?) {
        // Taken before the clear so the same row can be found again after the rebuild.
        val wanted = groupItems.getOrNull(selected)
        groupItems.clear()
        when (section) {
            Section.LIVE -> {
                // Live row order is Favorites, Recently watched, Search, All, then categories;
                // toggleFavorite relies on Favorites being index 0.
                groupItems.add(GroupItem(Kind.FAVORITES, "Favorites", favCount()))
                groupItems.add(GroupItem(Kind.RECENT, "Recently watched", recentLive().size))
                groupItems.add(searchItem())
                groupItems.add(GroupItem(Kind.ALL, "All channels", liveItems().size))
                // Hidden categories are left out entirely, and liveItems already removes their
                // channels from the counts above.
                visibleGroups(secKey(), Library.live?.groups).forEach {
                    groupItems.add(GroupItem(Kind.GROUP, it.first, it.second))
                }
            }
            Section.MOVIES -> {
                // Movies and Shows start with Continue watching, then Favorites, an optional
                // Recently added, Search and All.
                groupItems.add(GroupItem(Kind.CONTINUE, "Continue watching", Store.continueList(false).size))
                groupItems.add(GroupItem(Kind.FAVORITES, "Favorites", favCount()))
                val new = newPosters().size
                // Recently added appears only when at least one item has a positive `added` value.
                if (new > 0) groupItems.add(GroupItem(Kind.NEW, "Recently added", new))
                groupItems.add(searchItem())
                groupItems.add(GroupItem(Kind.ALL, "All movies", movieItems().size))
                visibleGroups(secKey(), Library.movies?.groups).forEach {
                    groupItems.add(GroupItem(Kind.GROUP, it.first, it.second))
                }
            }
            Section.SHOWS -> {
                groupItems.add(GroupItem(Kind.CONTINUE, "Continue watching", Store.continueList(true).size))
                groupItems.add(GroupItem(Kind.FAVORITES, "Favorites", favCount()))
                val new = newPosters().size
                if (new > 0) groupItems.add(GroupItem(Kind.NEW, "Recently added", new))
                groupItems.add(searchItem())
                groupItems.add(GroupItem(Kind.ALL, "All shows", seriesItems().size))
                visibleGroups(secKey(), Library.series?.groups).forEach {
                    groupItems.add(GroupItem(Kind.GROUP, it.first, it.second))
                }
            }
        }
        // The adapter gets a copy, so later edits to groupItems don't reach it until it is
        // reassigned.
        groupAdapter.items = groupItems.toList()

        // Keep the category the user was looking at; otherwise land on Favorites
        // or Continue watching when it has items, else All.
        val restored = wanted
            ?.takeIf { it.kind != Kind.SEARCH }
            ?.let { w -> groupItems.indexOfFirst { it.kind == w.kind && it.title == w.title }.takeIf { it >= 0 } }
        // Choice order: the previous row by kind and title (never Search), then the first
        // non-empty Favorites or Continue row, then All. For example, live with no favorites and
        // no previous row picks index 3, All channels. Every section adds an All row, so the
        // result is never -1.
        val pick = restored
            ?: groupItems.indexOfFirst { (it.kind == Kind.FAVORITES || it.kind == Kind.CONTINUE) && it.count > 0 }
                .takeIf { it >= 0 }
            ?: groupItems.indexOfFirst { it.kind == Kind.ALL }
        // Assigned before showGroup, so showGroup sees old == index and refreshes only this row;
        // the full notify above covers the rest.
        selected = pick
        groupAdapter.notifyDataSetChanged()
        showGroup(pick, note)
        // A search asked for during loading opens now that the Search row exists.
        if (pendingSearch) {
            pendingSearch = false
            searchHere()
        }
    }

    /**
     * Movies use the channel's poster image and series use their cover.
     */
    private fun moviePoster(c: Channel) = Poster(c.name, c.poster, c, null)
    private fun seriesPoster(s: Series) = Poster(s.name, s.cover, null, s)

    /**
     * Fills the panel from row `index` and sets the status line to a count or a hint. `index` must
     * be within groupItems.
     */
    private fun showGroup(index: Int, note: String? = null) {
        val old = selected
        selected = index
        // Repaints both the old and the new row so that only one shows as selected.
        if (old != index) groupAdapter.notifyItemChanged(old)
        groupAdapter.notifyItemChanged(index)
        val item = groupItems[index]

        val total: Int
        val noun: String
        if (section == Section.LIVE) {
            // Live lists go through liveItems, recentLive or groupOf, so nothing from a hidden
            // category appears.
            shownChannels = when (item.kind) {
                Kind.FAVORITES -> liveItems().filter { Store.isFav(it.url) }
                Kind.RECENT -> recentLive()
                Kind.SEARCH -> searchChannels
                Kind.ALL -> liveItems()
                else -> groupOf(Library.live?.groups, item.title)
            }
            channelAdapter.items = shownChannels
            channelAdapter.notifyDataSetChanged()
            // Each switch starts the list at the top.
            channelsView.scrollToPosition(0)
            channelsView.visibility = View.VISIBLE
            postersView.visibility = View.GONE
            total = shownChannels.size
            noun = "channels"
            hintView.text = "OK: play    Hold OK: favorite    Menu: settings"
        } else {
            val movies = section == Section.MOVIES
            shownPosters = when (item.kind) {
                Kind.FAVORITES -> if (movies) {
                    movieItems().filter { Store.isFav(it.url) }.map { moviePoster(it) }
                } else {
                    // Series favorites are matched by id, movie favorites by URL.
                    seriesItems().filter { Store.isFavSeries(it.id) }.map { seriesPoster(it) }
                }
                Kind.SEARCH -> searchPosters
                Kind.ALL -> if (movies) movieItems().map { moviePoster(it) }
                    else seriesItems().map { seriesPoster(it) }
                // Continue watching entries are channels even under Shows, so they become
                // movie-style posters, and onPosterClick plays episodes directly.
                Kind.CONTINUE -> Store.continueList(!movies).map { moviePoster(it) }
                Kind.NEW -> newPosters()
                else -> if (movies) groupOf(Library.movies?.groups, item.title).map { moviePoster(it) }
                    else groupOf(Library.series?.groups, item.title).map { seriesPoster(it) }
            }
            posterAdapter.items = shownPosters
            posterAdapter.notifyDataSetChanged()
            postersView.scrollToPosition(0)
            postersView.visibility = View.VISIBLE
            channelsView.visibility = View.GONE
            total = shownPosters.size
            noun = if (movies) "movies" else "shows"
            hintView.text = (if (movies) "OK: details and play" else "OK: seasons and episodes") +
                "    Hold OK: add / remove favorite    Menu: settings"
        }
        // An explicit note wins; otherwise empty special rows get a hint and everything else reads
        // like "42 channels".
        statusView.text = note ?: when {
            item.kind == Kind.FAVORITES && total == 0 -> "No favorites yet - hold OK on an item to add one"
            item.kind == Kind.CONTINUE && total == 0 -> "Nothing in progress yet"
            item.kind == Kind.RECENT && total == 0 -> "Nothing watched yet"
            else -> "$total $noun"
        }
    }

    /**
     * Counts favorites among visible items only, so favorites in hidden categories are not
     * counted.
     */
    private fun favCount(): Int = when (section) {
        Section.LIVE -> liveItems().count { Store.isFav(it.url) }
        Section.MOVIES -> movieItems().count { Store.isFav(it.url) }
        Section.SHOWS -> seriesItems().count { Store.isFavSeries(it.id) }
    }

    // --- category filtering (parental) ---

    private fun secKey() = when (section) {
        // liveItems, movieItems and seriesItems pass these same keys as literals, so the strings
        // must match.
        Section.LIVE -> "live"
        Section.MOVIES -> "movies"
        Section.SHOWS -> "shows"
    }

    /**
     * Shared filter that drops items whose group is in the hidden set for `key`. Null input gives
     * an empty list, an item whose group is null is kept, and with nothing hidden the original
     * list is returned as is.
     */
    private fun <T> filterHidden(key: String, items: List<T>?, group: (T) -> String?): List<T> {
        items ?: return emptyList()
        val hid = Store.hidden(key)
        return if (hid.isEmpty()) items else items.filter { group(it) !in hid }
    }

    private fun liveItems() = filterHidden("live", Library.live?.items) { it.group }
    private fun movieItems() = filterHidden("movies", Library.movies?.items) { it.group }
    private fun seriesItems() = filterHidden("shows", Library.series?.items) { it.group }

    /**
     * Recent URLs map to channels through the key index. URLs no longer in the list drop out, and
     * the order from recentUrls is kept.
     */
    private fun recentLive(): List<Channel> {
        val hid = Store.hidden("live")
        return Store.recentUrls().mapNotNull { Library.find(it) }.filter { it.group !in hid }
    }

    /**
     * Returns each visible category name with its item count, in the map's iteration order.
     */
    private fun <T> visibleGroups(key: String, groups: Map<String, List<T>>?): List<Pair<String, Int>> {
        val hid = Store.hidden(key)
        return groups?.filterKeys { it !in hid }?.map { it.key to it.value.size } ?: emptyList()
    }

    /**
     * Looks up one category by title; a hidden title gives an empty list even when asked for
     * directly.
     */
    private fun <T> groupOf(groups: Map<String, List<T>>?, title: String): List<T> {
        val hid = Store.hidden(secKey())
        return if (title in hid) emptyList() else groups?.get(title) ?: emptyList()
    }

    /**
     * Up to 100 items with a positive `added` value, newest first; items with 0 or less are
     * skipped.
     */
    private fun newPosters(): List<Poster> = if (section == Section.MOVIES) {
        movieItems().filter { it.added > 0 }.sortedByDescending { it.added }.take(100).map { moviePoster(it) }
    } else {
        seriesItems().filter { it.added > 0 }.sortedByDescending { it.added }.take(100).map { seriesPoster(it) }
    }

    /**
     * Recomputes only the Favorites and Continue counts, which can change on other screens, and
     * redraws what depends on them.
     */
    private fun refreshDynamic() {
        var changed = false
        for (i in groupItems.indices) {
            val item = groupItems[i]
            val fresh = when (item.kind) {
                Kind.FAVORITES -> favCount()
                Kind.CONTINUE -> Store.continueList(section == Section.SHOWS).size
                else -> continue
            }
            if (fresh != item.count) {
                // Rows are data-class copies with the new count; the adapter gets a fresh copied
                // list below.
                groupItems[i] = item.copy(count = fresh)
                changed = true
            }
        }
        if (changed) {
            groupAdapter.items = groupItems.toList()
            groupAdapter.notifyItemRangeChanged(0, groupItems.size)
        }
        // Favorites / Continue may have changed while on the watch screen.
        val k = groupItems.getOrNull(selected)?.kind
        // Continue is rebuilt every time, even when its count is unchanged, and Favorites only
        // when its count changed; otherwise the posters are rebound so their stars refresh.
        if (k == Kind.CONTINUE || (k == Kind.FAVORITES && changed)) showGroup(selected)
        else posterAdapter.notifyItemRangeChanged(0, posterAdapter.itemCount)
    }

    /**
     * Moving focus onto a row switches the panel at once, except for Search, which opens only on a
     * click.
     */
    private fun onGroupFocus(pos: Int) {
        if (pos in groupItems.indices && pos != selected &&
            groupItems[pos].kind != Kind.SEARCH) showGroup(pos)
    }

    /**
     * Search opens the query dialog; any other row shows its content and moves focus into the
     * panel.
     */
    private fun onGroupClick(pos: Int) {
        if (pos !in groupItems.indices) return
        val item = groupItems[pos]
        if (item.kind == Kind.SEARCH) {
            inputDialog("Search", "e.g. news", searchQuery) { runSearch(it) }
            return
        }
        if (pos != selected) showGroup(pos)
        focusContent()
    }

    /**
     * Case-insensitive substring match on names among visible items, and a blank query clears the
     * results. For example, "news" matches "World News HD".
     */
    private fun runSearch(q: String) {
        searchQuery = q.trim()
        when (section) {
            Section.LIVE -> searchChannels = if (searchQuery.isEmpty()) emptyList()
                else liveItems().filter { it.name.contains(searchQuery, ignoreCase = true) }
            Section.MOVIES -> searchPosters = if (searchQuery.isEmpty()) emptyList()
                else movieItems().filter { it.name.contains(searchQuery, ignoreCase = true) }
                    .map { moviePoster(it) }
            Section.SHOWS -> searchPosters = if (searchQuery.isEmpty()) emptyList()
                else seriesItems().filter { it.name.contains(searchQuery, ignoreCase = true) }
                    .map { seriesPoster(it) }
        }
        // buildGroups adds a Search row in every section, so this index is found once the list is
        // built.
        val idx = groupItems.indexOfFirst { it.kind == Kind.SEARCH }
        // The row is replaced so that its title and count show the new query.
        groupItems[idx] = searchItem()
        groupAdapter.items = groupItems.toList()
        showGroup(idx)
        focusContent()
    }

    // ---------------- focus helpers ----------------

    private fun focusFirstVisible(rv: RecyclerView, count: Int): Boolean {
        // Returns true even when there is nothing to focus, so the key press is used up and focus
        // stays where it is.
        if (count == 0) return true
        // GridLayoutManager extends LinearLayoutManager, so this cast also works for the poster
        // grid.
        val lm = rv.layoutManager as LinearLayoutManager
        // The call returns -1 when no row is fully visible; that is clamped to the first position.
        val pos = lm.findFirstCompletelyVisibleItemPosition().coerceAtLeast(0)
        rv.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus()
        return true
    }

    private fun focusContent(): Boolean = if (section == Section.LIVE)
        focusFirstVisible(channelsView, shownChannels.size)
    else focusFirstVisible(postersView, shownPosters.size)

    /**
     * If the selected row isn't laid out yet, scroll to it and try again after the next layout
     * pass.
     */
    private fun focusGroups(): Boolean {
        groupsView.findViewHolderForAdapterPosition(selected)?.itemView?.requestFocus()
            ?: run {
                groupsView.scrollToPosition(selected)
                groupsView.post {
                    groupsView.findViewHolderForAdapterPosition(selected)?.itemView?.requestFocus()
                }
            }
        return true
    }

    private fun focusTab(): Boolean {
        // The section ordinal indexes the tab list.
        tabs[section.ordinal].requestFocus()
        return true
    }

    // ---------------- player / favorites ----------------

    private fun play(list: List<Channel>, index: Int) {
        // An invalid index, such as -1 from indexOf, does nothing. The list object itself becomes
        // the queue, which onResume later checks by identity.
        if (index !in list.indices) return
        Library.queue = list
        Library.queueIndex = index
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    /**
     * Live list only. Favorites is index 0 in the live layout, so its count is updated in place.
     */
    private fun toggleFavorite(pos: Int) {
        val ch = shownChannels.getOrNull(pos) ?: return
        val nowFav = Store.toggleFav(ch.url)
        val label = if (nowFav) "Added to favorites: ${ch.name}" else "Removed from favorites"
        Toast.makeText(this, label, Toast.LENGTH_SHORT).show()
        groupItems[0] = groupItems[0].copy(count = favCount())
        groupAdapter.items = groupItems.toList()
        groupAdapter.notifyItemChanged(0)
        // Unfavoriting while viewing Favorites removes the item, so the list is rebuilt and focus
        // is restored after layout; otherwise only this row's star changes.
        if (groupItems[selected].kind == Kind.FAVORITES && !nowFav) {
            showGroup(selected)
            channelsView.post { focusContent() }
        } else {
            channelAdapter.notifyItemChanged(pos)
        }
    }

    // ---------------- movies / shows activities ----------------

    private fun onPosterClick(p: Poster) {
        when {
            // Series open their detail screen with id, name, cover and plot passed as extras.
            p.series != null -> startActivity(
                Intent(this, SeriesActivity::class.java)
                    .putExtra("id", p.series.id)
                    .putExtra("name", p.series.name)
                    .putExtra("cover", p.series.cover)
                    .putExtra("plot", p.series.plot)
            )
            // Episodes opened from Continue watching are plain channels.
            p.channel != null && p.channel.episode ->
                play(listOf(p.channel), 0)
            p.channel != null -> openMovie(p.channel)
        }
    }

    /**
     * Episodes can't be favorited from the grid; series favorites are keyed by id and movies by
     * URL.
     */
    private fun toggleFavoritePoster(pos: Int) {
        val p = shownPosters.getOrNull(pos) ?: return
        val nowFav = when {
            p.series != null -> Store.toggleFavSeries(p.series.id)
            p.channel != null && !p.channel.episode -> Store.toggleFav(p.channel.url)
            else -> {
                Toast.makeText(this, "Open the show to add it to favorites", Toast.LENGTH_SHORT).show()
                return
            }
        }
        Toast.makeText(
            this,
            if (nowFav) "Added to favorites: ${p.title}" else "Removed from favorites",
            Toast.LENGTH_SHORT,
        ).show()
        // Unlike live, the Favorites index varies (Continue comes first), so it is looked up.
        val favIdx = groupItems.indexOfFirst { it.kind == Kind.FAVORITES }
        if (favIdx >= 0) {
            groupItems[favIdx] = groupItems[favIdx].copy(count = favCount())
            groupAdapter.items = groupItems.toList()
            groupAdapter.notifyItemChanged(favIdx)
        }
        if (groupItems[selected].kind == Kind.FAVORITES && !nowFav) {
            showGroup(selected)
            postersView.post { focusContent() }
        } else {
            posterAdapter.notifyItemChanged(pos)
        }
    }

    private fun openMovie(ch: Channel) {
        MovieActivity.open(this, ch)
    }

    // ---------------- settings menu ----------------

    private fun openSettings() {
        val xt = Store.account != null
        val items = ArrayList<String>()
        // Labels and actions are kept in two parallel lists, so a tapped index runs the matching
        // action.
        val actions = ArrayList<() -> Unit>()
        fun add(label: String, action: () -> Unit) {
            items.add(label)
            actions.add(action)
        }

        val sec = when (section) {
            Section.LIVE -> "Live TV"
            Section.MOVIES -> "Movies"
            Section.SHOWS -> "Shows"
        }
        if (xt) {
            add("Logins: ${Store.account?.label}  (${Store.accounts().size} saved) - switch or add") { manageLogins() }
        } else {
            add("Sign in with Xtream login") { askForXtream() }
        }
        add("Phone setup: login, backup and restore") { showPhoneDialog() }
        // Hiding categories asks for the PIN when one is set.
        add("Hide categories ($sec)…") { withPin { manageCategories() } }
        add("Parental PIN: ${if (Store.pin != null) "ON" else "OFF"}") { setPinFlow() }
        // Toggles between "large" and "normal"; any other stored value shows as Normal and becomes
        // "large" on the next tap.
        add("Buffering: ${if (Store.buffer == "large") "Large" else "Normal"}  (use Large on weak Wi-Fi)") {
            Store.buffer = if (Store.buffer == "large") "normal" else "large"
            Toast.makeText(this, "Buffering: ${Store.buffer}", Toast.LENGTH_SHORT).show()
            // Reopens the menu so the new value is shown.
            openSettings()
        }
        if (xt) {
            add("Live stream format: ${Store.liveExt.uppercase()}  (switch if channels won't play)") {
                // Flips between ts and m3u8. The live list is dropped, so openSection reloads it
                // in the new format.
                Store.liveExt = if (Store.liveExt == "ts") "m3u8" else "ts"
                Library.live = null
                Toast.makeText(this, "Live format: ${Store.liveExt.uppercase()}", Toast.LENGTH_SHORT).show()
                openSection(Section.LIVE)
            }
        }
        add("Resume last live channel on start: ${if (Store.autoPlay) "ON" else "OFF"}") {
            Store.autoPlay = !Store.autoPlay
            openSettings()
        }
        // Account mode clears the cached lists and reloads the current section; playlist mode
        // forces a new download.
        add("Refresh lists now") {
            if (xt) {
                Xtream.clearCache(this)
                Library.clear()
                openSection(section)
            } else {
                loadPlaylist(true)
            }
        }
        add(if (xt) "Use an M3U link instead (live TV only)" else "Change M3U link") { askForUrl() }
        add("Check for updates") { checkForUpdates(manual = true) }
        add("About Vylora TV") {
            // Shows the installed version as reported by Updater.
            AlertDialog.Builder(this)
                .setTitle("Vylora TV")
                .setMessage("Version ${Updater.installedName(this)}\ntvapp.example")
                .setPositiveButton("OK", null)
                .show()
        }

        AlertDialog.Builder(this)
            .setTitle("Settings")
            .setItems(items.toTypedArray<CharSequence>()) { _, i -> actions[i]() }
            .setNegativeButton("Close", null)
            .show()
    }

    // --- multiple logins ---

    private fun manageLogins() {
        // The add entry comes last, so an index equal to all.size means add and any lower index
        // means an existing login.
        val all = Store.accounts()
        val current = Store.account?.id
        val labels = all.map { a ->
            a.label + if (a.id == current) "   (in use)" else ""
        } + "+  Add another login"
        AlertDialog.Builder(this)
            .setTitle("Logins")
            .setItems(labels.toTypedArray<CharSequence>()) { _, i ->
                if (i == all.size) askForXtream(blank = true) else loginActions(all[i])
            }
            .setNegativeButton("Close", null)
            .show()
    }

    /**
     * "Use this login" is offered only for logins not in use, and Edit prefills the form through
     * lastTry.
     */
    private fun loginActions(a: XtreamAccount) {
        val b = AlertDialog.Builder(this)
            .setTitle(a.label)
        if (a.id != Store.account?.id) {
            b.setPositiveButton("Use this login") { _, _ -> switchLogin(a) }
        }
        b.setNeutralButton("Edit") { _, _ ->
            lastTry = a
            askForXtream()
        }.setNegativeButton("Remove") { _, _ ->
            AlertDialog.Builder(this)
                .setTitle("Remove ${a.label}?")
                .setMessage("Its favorites and progress stay saved if you add it again.")
                .setPositiveButton("Remove") { _, _ ->
                    val wasCurrent = a.id == Store.account?.id
                    Store.removeAccount(a)
                    // Removing the login in use clears loaded content, then shows setup or the
                    // live section depending on whether Store.account is still set.
                    if (wasCurrent) {
                        Library.clear()
                        clearLists()
                        if (Store.account == null) showSetup() else openSection(Section.LIVE)
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
        b.show()
    }

    /**
     * Switches without a new login check and without clearing the cached lists, unlike
     * applyAccount; only the in-memory Library and the panels are cleared.
     */
    private fun switchLogin(a: XtreamAccount) {
        Store.account = a
        Store.playlistUrl = null
        Library.clear()
        clearLists()
        Toast.makeText(this, "Using ${a.label}", Toast.LENGTH_SHORT).show()
        openSection(Section.LIVE)
    }

    // --- search without switching to the Search tab ---

    private fun searchHere() {
        // Looks for the Search row in the current list; none exists while a section is still
        // loading.
        val idx = groupItems.indexOfFirst { it.kind == Kind.SEARCH }
        if (idx < 0) {
            // Still loading that section - open the search box once it's ready.
            pendingSearch = true
            Toast.makeText(this, "Still loading - the search box will open when it's ready", Toast.LENGTH_SHORT).show()
        } else {
            // Reuses the row click path, which opens the query dialog.
            onGroupClick(idx)
        }
    }

    // --- parental PIN + category manager ---

    private fun askPin(title: String, onOk: (String) -> Unit) {
        // A numeric password-style field; the entered text is passed to onOk without checks.
        val input = EditText(this).apply {
            setSingleLine()
            hint = "PIN"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        val box = FrameLayout(this).apply {
            setPadding(48, 16, 48, 0)
            addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(box)
            .setPositiveButton("OK") { _, _ -> onOk(input.text.toString()) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Runs [action] now when no PIN is set, otherwise only after the right PIN. */
    private fun withPin(action: () -> Unit) {
        val pin = Store.pin
        if (pin == null) action() else askPin("Enter PIN") {
            // The entered text is compared with the stored PIN as a plain string.
            if (it == pin) action() else Toast.makeText(this, "Wrong PIN", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Changing or removing the PIN needs the current one first. Empty input removes it; anything
     * else must be 4 to 8 digits, so "123" and "12a4" are both rejected.
     */
    private fun setPinFlow() {
        withPin {
            askPin("New PIN (4 to 8 digits). Leave empty to remove it.") { v ->
                when {
                    v.isEmpty() -> {
                        Store.pin = null
                        Toast.makeText(this, "PIN removed", Toast.LENGTH_SHORT).show()
                    }
                    v.length !in 4..8 || !v.all { it.isDigit() } ->
                        Toast.makeText(this, "Use 4 to 8 digits", Toast.LENGTH_SHORT).show()
                    else -> {
                        Store.pin = v
                        Toast.makeText(this, "PIN set", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * A case-insensitive substring test against a fixed word list, used only by the Hide adult
     * button.
     */
    private fun isAdultName(n: String): Boolean =
        listOf("xxx", "adult", "porn", "erotic", "18+", "hentai").any { n.contains(it, ignoreCase = true) }

    /**
     * Works on the current section's categories and needs them loaded; `checked` holds the live
     * tick state and is read on Save.
     */
    private fun manageCategories() {
        val all = when (section) {
            Section.LIVE -> Library.live?.groups?.keys
            Section.MOVIES -> Library.movies?.groups?.keys
            Section.SHOWS -> Library.series?.groups?.keys
        }?.toList() ?: emptyList()
        if (all.isEmpty()) {
            Toast.makeText(this, "Open this tab and let it load first", Toast.LENGTH_LONG).show()
            return
        }
        val key = secKey()
        // For example, with stored hidden {A, X}, this list {A, B} and only B ticked, Save stores
        // {B, X}: X is kept because it is not in this list.
        val hidden = Store.hidden(key)
        // Categories that are already hidden start ticked.
        val checked = BooleanArray(all.size) { all[it] in hidden }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Tick the categories to hide")
            .setMultiChoiceItems(all.toTypedArray<CharSequence>(), checked) { _, i, c -> checked[i] = c }
            .setPositiveButton("Save") { _, _ ->
                val newHidden = all.filterIndexed { i, _ -> checked[i] }.toSet()
                // Keep hidden entries that aren't part of this list.
                Store.setHidden(key, newHidden + (hidden - all.toSet()))
                // The category rows are rebuilt at once with the new hidden set.
                buildGroups(null)
            }
            .setNeutralButton("Hide adult", null)
            .setNegativeButton("Cancel", null)
            .create()
        // getButton returns the neutral button only after show, so its listener is attached here.
        dialog.show()
        // Won't auto-dismiss, so the list can be reviewed (and adjusted) after.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            var n = 0
            all.forEachIndexed { i, name ->
                if (isAdultName(name)) {
                    checked[i] = true
                    // The dialog's own list is ticked too, since changing `checked` alone doesn't
                    // redraw it.
                    dialog.listView.setItemChecked(i, true)
                    n++
                }
            }
            Toast.makeText(
                this,
                if (n > 0) "Ticked $n adult categories - tap Save" else "No adult categories found",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    // --- updates ---

    private fun maybeCheckUpdate() {
        // At most one automatic check per 24 hours (86_400_000 ms) after the last successful one.
        if (System.currentTimeMillis() - Store.lastUpdateCheck <= 24 * 3600_000L) return
        checkForUpdates(manual = false)
    }

    /**
     * Runs on a plain thread rather than `io`, so it never waits behind a list load. Automatic
     * checks stay silent unless an update exists; manual ones also report being up to date or a
     * failure.
     */
    private fun checkForUpdates(manual: Boolean) {
        Thread {
            try {
                val info = Updater.check(this)
                // Saved only after a check succeeds, so a failed check is tried again the next
                // time this screen is created.
                Store.lastUpdateCheck = System.currentTimeMillis()
                runOnUiThread {
                    when {
                        info != null -> showUpdateDialog(info)
                        manual -> Toast.makeText(
                            this, "You're up to date (${Updater.installedName(this)})", Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (e: Exception) {
                if (manual) {
                    runOnUiThread {
                        Toast.makeText(this, "Couldn't check for updates: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }.start()
    }

    private fun showUpdateDialog(info: Updater.Info) {
        // Blank release notes fall back to a default message.
        AlertDialog.Builder(this)
            .setTitle("Update available - ${info.name}")
            .setMessage(info.notes.ifBlank { "A new version of Vylora TV is ready." })
            .setPositiveButton("Update now") { _, _ -> downloadUpdate(info) }
            .setNegativeButton("Later", null)
            .show()
    }

    /**
     * A progress dialog that can't be cancelled; the download thread posts percentage updates to
     * it.
     */
    private fun downloadUpdate(info: Updater.Info) {
        val progress = AlertDialog.Builder(this)
            .setTitle("Downloading update")
            .setMessage("0%")
            .setCancelable(false)
            .show()
        Thread {
            try {
                val file = Updater.download(this, info) { pct ->
                    runOnUiThread { progress.setMessage("$pct%") }
                }
                runOnUiThread {
                    progress.dismiss()
                    // Installation starts on the UI thread once the file has downloaded.
                    Updater.install(this, file)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    progress.dismiss()
                    Toast.makeText(this, "Update failed: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun askForUrl() {
        // Prefills the current link; setPlaylist trims and checks what is entered.
        inputDialog("Playlist URL (M3U)", "http://...", Store.playlistUrl ?: "") { setPlaylist(it) }
    }

    /**
     * Builds a four-field form. Server and username are required, password and name may be empty,
     * and all values are trimmed.
     */
    private fun askForXtream(blank: Boolean = false) {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
        }
        // blank = "add another login": start empty instead of editing the current one.
        val old = if (blank) null else lastTry ?: Store.account
        fun field(hint: String, value: String): EditText = EditText(this).apply {
            this.hint = hint
            setText(value)
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            box.addView(this, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val fName = field("Name (optional), e.g. Home or Backup", old?.name ?: "")
        val fBase = field("Server, e.g. provider.example.com:8080", old?.base ?: "")
        val fUser = field("Username", old?.user ?: "")
        val fPass = field("Password", old?.pass ?: "")
        AlertDialog.Builder(this)
            .setTitle("Xtream Codes login")
            .setView(box)
            .setPositiveButton("Connect") { _, _ ->
                if (fBase.text.isNotBlank() && fUser.text.isNotBlank()) {
                    applyAccount(
                        XtreamAccount(
                            fBase.text.toString().trim(),
                            fUser.text.toString().trim(),
                            fPass.text.toString().trim(),
                            fName.text.toString().trim(),
                        )
                    )
                } else {
                    Toast.makeText(this, "Server and username are required", Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * A single-line text prompt shared by search and the playlist link. OK passes the raw text,
     * and both callers trim it.
     */
    private fun inputDialog(title: String, hint: String, initial: String, onOk: (String) -> Unit) {
        val input = EditText(this).apply {
            this.hint = hint
            setText(initial)
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        val box = FrameLayout(this).apply {
            setPadding(48, 16, 48, 0)
            addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(box)
            .setPositiveButton("OK") { _, _ -> onOk(input.text.toString()) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ---------------- phone setup / backup ----------------

    private fun showPhoneDialog() {
        // Starts or restarts the local server; null means it couldn't start or no local IP was
        // found.
        val url = startServer() ?: run {
            Toast.makeText(this, "Couldn't start the phone page (is Wi-Fi connected?)", Toast.LENGTH_LONG).show()
            return
        }
        phoneDialog = AlertDialog.Builder(this)
            .setTitle("Set up from your phone")
            .setMessage(
                "Connect your phone to the same Wi-Fi and open this address in its browser:\n\n" +
                    "$url\n\n" +
                    "There you can enter your login, download a backup of your favorites and progress, or restore one."
            )
            .setNegativeButton("Close", null)
            .setOnDismissListener {
                // Closing the dialog in any way stops the server and tells onStop the dialog is
                // gone.
                phoneDialog = null
                stopServer()
            }
            .show()
    }

    /**
     * Returns the address to open on a phone, with the server's key as the k parameter, or null.
     * The three callbacks export a backup, import one, and apply an account or M3U link sent from
     * the phone.
     */
    private fun startServer(): String? {
        stopServer()
        server = SetupServer(
            { Store.exportJson() },
            { import -> Store.importJson(import).also { ok ->
                if (ok) runOnUiThread {
                    phoneDialog?.dismiss()
                    Library.clear()
                    Toast.makeText(this, "Backup restored", Toast.LENGTH_LONG).show()
                    recreate()
                }
            } },
            { setup ->
                runOnUiThread {
                    phoneDialog?.dismiss()
                    // An account wins when both are sent, and applyAccount still checks the login.
                    when {
                        setup.account != null -> applyAccount(setup.account)
                        setup.m3u != null -> setPlaylist(setup.m3u)
                    }
                }
            },
        )
        // A failed start leaves no server set.
        if (!server!!.start()) {
            server = null
            return null
        }
        val ip = SetupServer.localIp() ?: return null
        return "http://$ip:${server!!.port}/?k=${server!!.key}"
    }

    private fun stopServer() {
        server?.stop()
        server = null
    }

    override fun onDestroy() {
        // Stops the server before the activity goes away.
        stopServer()
        super.onDestroy()
    }

    // ---------------- adapters ----------------

    inner class GroupAdapter : RecyclerView.Adapter<GroupAdapter.VH>() {
        /**
         * A copy of groupItems that MainActivity reassigns after each change.
         */
        var items: List<GroupItem> = emptyList()

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.title)
            val count: TextView = v.findViewById(R.id.count)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            // Listeners are attached once per holder and read its current position when they fire,
            // so they stay correct after recycling.
            val holder = VH(layoutInflater.inflate(R.layout.item_group, parent, false))
            // bindingAdapterPosition is -1 for a holder being removed; onGroupClick and
            // onGroupFocus ignore positions out of range.
            holder.itemView.setOnClickListener { onGroupClick(holder.bindingAdapterPosition) }
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) onGroupFocus(holder.bindingAdapterPosition)
            }
            // Right moves into the panel, and Up from the first row goes to the current section's
            // tab; other keys fall through to the default focus search.
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_RIGHT -> return@setOnKeyListener focusContent()
                        KeyEvent.KEYCODE_DPAD_UP -> if (holder.bindingAdapterPosition == 0) return@setOnKeyListener focusTab()
                    }
                }
                false
            }
            return holder
        }

        override fun onBindViewHolder(h: VH, position: Int) {
            val item = items[position]
            h.title.text = item.title
            // The Search row shows no count until a query has been entered.
            h.count.text = if (item.kind == Kind.SEARCH && searchQuery.isEmpty()) "" else "${item.count}"
            h.itemView.isSelected = position == selected
        }

        override fun getItemCount(): Int = items.size
    }

    inner class ChannelAdapter : RecyclerView.Adapter<ChannelAdapter.VH>() {
        /**
         * The same list object as shownChannels, which the click handler passes to play as the
         * queue.
         */
        var items: List<Channel> = emptyList()

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val logo: ImageView = v.findViewById(R.id.logo)
            val name: TextView = v.findViewById(R.id.name)
            val group: TextView = v.findViewById(R.id.group)
            val star: TextView = v.findViewById(R.id.star)
            val epg: TextView = v.findViewById(R.id.epg)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val holder = VH(layoutInflater.inflate(R.layout.item_channel, parent, false))
            holder.itemView.setOnClickListener {
                val p = holder.bindingAdapterPosition
                // Plays from the clicked position, with the whole shown list as the queue.
                if (p >= 0) play(items, p)
            }
            holder.itemView.setOnLongClickListener {
                val p = holder.bindingAdapterPosition
                if (p >= 0) toggleFavorite(p)
                // Returning true uses up the long press, so it doesn't also count as a click.
                true
            }
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP ->
                            if (holder.bindingAdapterPosition == 0) return@setOnKeyListener focusTab()
                        // Left from any channel goes back to the category list.
                        KeyEvent.KEYCODE_DPAD_LEFT -> return@setOnKeyListener focusGroups()
                    }
                }
                false
            }
            return holder
        }

        override fun onBindViewHolder(h: VH, position: Int) {
            val ch = items[position]
            h.name.text = ch.name
            // Channel logos are loaded at a small fixed size.
            val dm = resources.displayMetrics
            Images.load(h.logo, ch.poster, (52 * dm.density).toInt(), (36 * dm.density).toInt())
            // In the plain channel list the category is noise; search results and
            // Recently watched span several categories, so keep it there.
            h.group.text = if (groupItems.getOrNull(selected)?.kind == Kind.GROUP) "" else ch.group
            // INVISIBLE rather than GONE keeps the star's space, so rows keep the same layout
            // whether or not they are starred.
            h.star.visibility = if (Store.isFav(ch.url)) View.VISIBLE else View.INVISIBLE
            bindGuide(h, ch)
        }

        // Partial rebind: the guide line arrived - swap it in, keep posters and
        // focus untouched.
        override fun onBindViewHolder(h: VH, position: Int, payloads: MutableList<Any>) {
            // Any non-empty payload, such as the "guide" marker sent by bindGuide, rebinds only
            // the guide line.
            if (payloads.isEmpty()) onBindViewHolder(h, position)
            else items.getOrNull(position)?.let { bindGuide(h, it) }
        }

        // EPG line under the channel name; filled from cache instantly, fetched
        // otherwise and pushed in as a partial update.
        private fun bindGuide(h: VH, c: Channel) {
            val account = Store.account
            val id = c.vodId
            // Guide lines show only in the live section, for account channels that have a vodId.
            // The line starts hidden so a recycled row never shows another channel's line.
            h.epg.visibility = View.GONE
            if (section != Section.LIVE || account == null || id == null) return
            // A cached entry is shown if its line isn't blank, and no request is made.
            Guide.peek(account, id)?.let { entry ->
                val line = Guide.line(entry)
                if (line.isNotBlank()) {
                    h.epg.text = line
                    h.epg.visibility = View.VISIBLE
                }
                return
            }
            // The first lambda reports whether this holder still shows the same id. The second
            // checks again on the UI thread before asking for a payload rebind, since the holder
            // may have been recycled in the meantime.
            Guide.request(account, id, {
                items.getOrNull(h.bindingAdapterPosition)?.vodId == id
            }) {
                runOnUiThread {
                    val p = h.bindingAdapterPosition
                    if (p >= 0 && items.getOrNull(p)?.vodId == id)
                        notifyItemChanged(p, "guide")
                }
            }
        }

        override fun getItemCount(): Int = items.size
    }

    inner class PosterAdapter : RecyclerView.Adapter<PosterAdapter.VH>() {
        var items: List<Poster> = emptyList()

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val img: ImageView = v.findViewById(R.id.img)
            val title: TextView = v.findViewById(R.id.title)
            val star: TextView = v.findViewById(R.id.star)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val holder = VH(layoutInflater.inflate(R.layout.item_poster, parent, false))
            holder.itemView.popOnFocus()
            holder.itemView.setOnClickListener {
                val p = holder.bindingAdapterPosition
                if (p >= 0) onPosterClick(items[p])
            }
            holder.itemView.setOnLongClickListener {
                val p = holder.bindingAdapterPosition
                if (p >= 0) toggleFavoritePoster(p)
                true
            }
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    val p = holder.bindingAdapterPosition
                    // For example, with SPAN 4, positions 0 to 3 go up to the tabs, and positions
                    // 0, 4, 8 and so on go left to the categories.
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP ->
                            // Top row climbs to the section tabs.
                            if (p in 0 until SPAN) return@setOnKeyListener focusTab()
                        KeyEvent.KEYCODE_DPAD_LEFT ->
                            // Left column climbs to the category list.
                            if (p % SPAN == 0) return@setOnKeyListener focusGroups()
                    }
                }
                false
            }
            return holder
        }

        override fun onBindViewHolder(h: VH, position: Int) {
            val p = items[position]
            h.title.text = p.title
            // Series favorites are looked up by id and movies by URL, the same keys
            // toggleFavoritePoster uses.
            val fav = when {
                p.series != null -> Store.isFavSeries(p.series.id)
                p.channel != null && !p.channel.episode -> Store.isFav(p.channel.url)
                else -> false // episodes live inside a show, higher-up has the star
            }
            // GONE here, unlike the channel list, which uses INVISIBLE.
            h.star.visibility = if (fav) View.VISIBLE else View.GONE
            // Posters are loaded at a fixed card size.
            val dm = resources.displayMetrics
            Images.load(h.img, p.image, (120 * dm.density).toInt(), (170 * dm.density).toInt())
        }

        override fun getItemCount(): Int = items.size
    }

    private companion object {
        /**
         * Column count of the poster grid; the grid's key handling also uses it to find the first
         * row and the left column.
         */
        const val SPAN = 4
    }
}
