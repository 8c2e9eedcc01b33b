/*
 * Runs full-screen playback of the shared queue with ExoPlayer, building a fresh player in onStart
 * and releasing it in onStop. playIndex is the one place that switches items: it wraps the index,
 * remembers the previous live channel, resumes VOD from stored progress and starts a background
 * guide lookup whose result is shown only if that channel is still current. A 500 ms ticker
 * refreshes the seek bar and saves VOD progress about every five seconds, while the player
 * listener retries failed loads and moves on to the next episode. Remote keys go to the live or
 * VOD handler unless the channel panel is open, and that same panel also picks the channel for a
 * second, muted corner player.
 */
package app.cybevio

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Plays a queue (Library.queue at Library.queueIndex): live channels support
 * up/down zapping plus a channel panel; VOD supports a seek-bar with time
 * and resume-position remembering.
 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var info: View
    private lateinit var infoTitle: TextView
    private lateinit var infoSub: TextView
    private lateinit var infoHint: TextView
    private lateinit var infoEpg: TextView
    private lateinit var bar: View
    private lateinit var timeText: TextView
    private lateinit var progress: ProgressBar
    private lateinit var msg: TextView
    private lateinit var panel: RecyclerView
    private var player: ExoPlayer? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Failed-load retry counter for the current item; reset on STATE_READY and by playIndex, so
     * each new item gets its own three attempts.
     */
    private var retries = 0
    /**
     * Milliseconds since the last VOD progress save, advanced by the ticker in 500 ms steps.
     */
    private var sinceSave = 0
    private var lastIndex = -1       // previous live channel, for the rewind button
    /**
     * URL of the channel that epgText belongs to; showInfo shows the guide line only when this
     * matches the current channel.
     */
    private var epgFor: String? = null
    private var epgText = ""
    private var playingIdx = -1      // queue index currently playing
    /**
     * Null when Library.queueIndex is outside the queue, so every caller must handle a missing
     * item.
     */
    private val current: Channel? get() = Library.queue.getOrNull(Library.queueIndex)
    private val isVod: Boolean get() = current?.vod == true
    /**
     * Index into resizeModes; the Right key and the options menu both advance it modulo 3, cycling
     * Fit, Zoom, Stretch.
     */
    private var resizeIndex = 0
    private val resizeModes = listOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIT to "Fit",
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM to "Zoom",
        AspectRatioFrameLayout.RESIZE_MODE_FILL to "Stretch"
    )

    private var speed = 1.0f
    /**
     * Zero means no timer is pending; onStop resets it because removeCallbacksAndMessages there
     * also cancels sleepNow.
     */
    private var sleepMinutes = 0
    private val sleepNow = Runnable {
        Toast.makeText(this, "Sleep timer: stopping", Toast.LENGTH_LONG).show()
        finish()
    }

    // Picture-in-picture corner window
    private lateinit var pipView: PlayerView
    /**
     * Separate player for the corner window with its own media source, so it can play a different
     * channel from the main one.
     */
    private var pip: ExoPlayer? = null
    private var pipChannel: Channel? = null
    private var pipCorner = 0        // 0 TR, 1 BR, 2 BL, 3 TL
    private var pipHasSound = false
    private var panelItems: List<Channel> = emptyList() // what the panel lists (queue, or channels to send to corner)
    private var panelPicksPip = false                   // panel is choosing the corner channel

    private val hideInfo = Runnable { info.visibility = View.GONE }
    /**
     * Hides the bar only while playback is requested, so a paused picture keeps its time and
     * progress visible.
     */
    private val hideBar = Runnable { if (player?.playWhenReady == true) bar.visibility = View.GONE }

    /**
     * Reposts itself every 500 ms from onStart until onStop clears the handler, and stops for good
     * once player is null.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val p = player ?: return
            if (bar.visibility == View.VISIBLE) {
                val pos = p.currentPosition
                val dur = p.duration
                // Live streams usually report no usable duration, so only the position is shown;
                // VOD shows position and total.
                timeText.text = if (dur > 0 && dur != C.TIME_UNSET)
                    "${formatTime(pos)} / ${formatTime(dur)}" else formatTime(pos)
                // Progress is in thousandths: 30 s into a 120 s item gives 30000 * 1000 / 120000 =
                // 250.
                progress.progress = if (dur > 0 && dur != C.TIME_UNSET) (pos * 1000 / dur).toInt().coerceIn(0, 1000) else 0
            }
            sinceSave += 500
            // After ten ticks, about five seconds, progress is saved, so a crash loses at most a
            // few seconds of VOD position.
            if (sinceSave >= 5000) { sinceSave = 0; saveProgress() }
            handler.postDelayed(this, 500)
        }
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(s: Int) {
            // Reaching READY counts as recovery: it clears the retry count and any error message
            // on screen.
            if (s == Player.STATE_READY) { retries = 0; msg.visibility = View.GONE }
            // ENDED is only acted on for VOD; live streams that end just stay on screen.
            if (s == Player.STATE_ENDED && isVod) onFinished()
        }
        override fun onPlayerError(error: PlaybackException) {
            val p = player ?: return
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                // We fell behind the live edge, jump to "now" and carry on
                p.seekToDefaultPosition(); p.prepare(); return
            }
            // Each retry waits longer, 1.5 s, 3 s, then 4.5 s, and re-prepares the same source;
            // after the third failure a final message asks the viewer to leave or switch.
            if (retries < 3) {
                retries++
                showMessage("Connection problem - retrying ($retries/3)…")
                // Reads player again when the delay fires, so a retry posted before onStop does
                // nothing once the player has been released.
                handler.postDelayed({ player?.prepare() }, 1500L * retries)
            } else {
                showMessage(
                    if (isVod) "Can't play this (${error.errorCodeName}). Press Back to return."
                    else "Can't play this channel (${error.errorCodeName}). Press Up/Down for another one."
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake for as long as this activity's window is shown, since playback
        // produces no touch input.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)
        playerView = findViewById(R.id.playerView)
        info = findViewById(R.id.info)
        infoTitle = findViewById(R.id.infoTitle)
        infoSub = findViewById(R.id.infoSub)
        infoHint = findViewById(R.id.infoHint)
        infoEpg = findViewById(R.id.infoEpg)
        bar = findViewById(R.id.bar)
        timeText = findViewById(R.id.timeText)
        progress = findViewById(R.id.progress)
        msg = findViewById(R.id.msg)
        panel = findViewById(R.id.panel)
        pipView = findViewById(R.id.pipView)
        // Animations are turned off because rows are rebound in place when guide lines or
        // favorites change.
        panel.layoutManager = LinearLayoutManager(this)
        panel.itemAnimator = null
        panel.adapter = PanelAdapter()
    }

    override fun onStart() {
        super.onStart()
        // Built anew on each start because onStop releases the player; a released ExoPlayer cannot
        // be reused.
        val load = DefaultLoadControl.Builder()
        // With the large setting it buffers 30 to 120 s, starts after 3 s and resumes after a
        // stall once 6 s are buffered; otherwise library defaults apply.
        if (Store.buffer == "large") load.setBufferDurationsMs(30_000, 120_000, 3_000, 6_000)
        val p = ExoPlayer.Builder(this, DefaultRenderersFactory(this).setEnableDecoderFallback(true))
            .setLoadControl(load.build()).build()
        p.addListener(listener)
        // Reapplies the chosen speed, so it survives a stop and start even though the player
        // itself is rebuilt.
        p.setPlaybackSpeed(speed)
        playerView.player = p
        player = p
        // Restarts whatever Library.queueIndex points to, which also resumes VOD from its saved
        // position.
        playIndex(Library.queueIndex)
        handler.post(ticker)
    }

    override fun onStop() {
        super.onStop()
        // Progress is saved before the player is released, while its position and duration can
        // still be read.
        saveProgress()
        handler.removeCallbacksAndMessages(null)
        sleepMinutes = 0
        // stopPip runs before the main player is released: it frees the corner player and resets
        // the main volume.
        stopPip()
        player?.release(); player = null; playerView.player = null
    }

    /**
     * Called only on STATE_ENDED for VOD; saving the full duration as the position records the
     * item as watched to the end.
     */
    private fun onFinished() {
        val cur = current ?: return
        val dur = player?.duration ?: 0L
        if (dur > 0) Store.saveProgress(cur.url, dur, dur)
        // Only episodes advance automatically, and only when a next queue entry exists; a movie or
        // the last episode closes the player.
        if (cur.episode && Library.queueIndex + 1 < Library.queue.size) {
            Toast.makeText(this, "Next episode…", Toast.LENGTH_SHORT).show()
            playIndex(Library.queueIndex + 1)
        } else finish()
    }

    private fun showMessage(t: String) { msg.text = t; msg.visibility = View.VISIBLE }

    /**
     * Every item change goes through here: it saves the old item's progress first, then switches,
     * so resume positions always belong to the item being left.
     */
    private fun playIndex(i: Int) {
        val q = Library.queue
        if (q.isEmpty()) { finish(); return }
        saveProgress()
        // Wraps in both directions: with 5 items, -1 becomes ((-1 % 5) + 5) % 5 = 4, and 5 becomes
        // 0.
        val idx = ((i % q.size) + q.size) % q.size
        // Rewind button goes back to the channel we actually watched before this one
        if (!q[idx].vod && playingIdx >= 0 && playingIdx != idx) lastIndex = playingIdx
        playingIdx = idx
        Library.queueIndex = idx
        val ch = q[idx]
        retries = 0
        msg.visibility = View.GONE
        // VOD and live items are recorded separately in Store, presumably for different history
        // lists.
        if (ch.vod) Store.noteVod(ch) else Store.noteWatched(ch.url)
        // Resumes from the stored position only when Store reports the VOD item as resumable; live
        // always starts at the default position.
        val start = if (ch.vod && Store.isResumable(ch.url)) Store.progress(ch.url)!!.first else 0L
        player?.let {
            it.setMediaSource(mediaSourceFor(ch), start)
            it.prepare()
            it.playWhenReady = true
        }
        bar.visibility = View.GONE
        // The info banner appears for 4 s; loadGuide may stretch it once the guide text arrives.
        showInfo(4000)
        loadGuide(ch)
    }

    private fun mediaSourceFor(ch: Channel): MediaSource {
        // A User-Agent given in the channel headers replaces the default one; all other headers
        // are sent as request properties.
        val ua = ch.headers["User-Agent"] ?: Repo.DEFAULT_UA
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(ua)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000)
        val headers = ch.headers.filterKeys { it != "User-Agent" }
        if (headers.isNotEmpty()) http.setDefaultRequestProperties(headers)
        // These TS flags let the extractor begin on non-IDR keyframes and detect access units
        // itself, for transport streams that don't mark them.
        val extractors = DefaultExtractorsFactory().setTsExtractorFlags(
            DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
            DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS)
        // Spell out the HLS type for any URL that mentions .m3u8
        val item = MediaItem.Builder().setUri(ch.url)
            .apply { if (ch.url.contains(".m3u8", true)) setMimeType(MimeTypes.APPLICATION_M3U8) }
            .build()
        // The same factory serves HLS, progressive files and raw TS, chosen from the item's MIME
        // type or URI.
        return DefaultMediaSourceFactory(http, extractors).createMediaSource(item)
    }

    // ---- Picture-in-picture -------------------------------------------------

    private fun startPip(ch: Channel) {
        // Releasing any current corner player first means at most one corner player exists; it
        // also gives the main player full volume again.
        stopPip()
        val sel = DefaultTrackSelector(this)
        // Corner video is capped at 854x480 so the second decoder needs fewer resources alongside
        // the main one.
        sel.setParameters(sel.buildUponParameters().setMaxVideoSize(854, 480).build())
        val p = ExoPlayer.Builder(this, DefaultRenderersFactory(this).setEnableDecoderFallback(true))
            .setTrackSelector(sel).build()
        // Starts muted, and pipHasSound is set false below to match, so the main picture keeps the
        // sound.
        p.volume = 0f
        p.setMediaSource(mediaSourceFor(ch)); p.prepare(); p.playWhenReady = true
        pipView.player = p
        pipView.visibility = View.VISIBLE
        pip = p; pipChannel = ch; pipHasSound = false
        applyPipCorner()
        Toast.makeText(this, "Corner: " + ch.name, Toast.LENGTH_SHORT).show()
    }

    private fun stopPip() {
        pip?.release(); pip = null; pipChannel = null
        pipView.player = null; pipView.visibility = View.GONE
        // With no corner player left, the main picture always gets its sound back, whichever side
        // had it before.
        player?.volume = 1f
    }

    private fun applyPipCorner() {
        // pipCorner only ever grows, so the modulo maps it to four positions: 5 % 4 = 1 gives
        // bottom-right.
        val gravity = when (pipCorner % 4) {
            0 -> Gravity.TOP or Gravity.END
            1 -> Gravity.BOTTOM or Gravity.END
            2 -> Gravity.BOTTOM or Gravity.START
            else -> Gravity.TOP or Gravity.START
        }
        (pipView.layoutParams as FrameLayout.LayoutParams).gravity = gravity
        pipView.requestLayout()
    }

    /**
     * Flips which player is audible, so exactly one of the two plays sound at any time.
     */
    private fun swapSound() {
        pipHasSound = !pipHasSound
        pip?.volume = if (pipHasSound) 1f else 0f
        player?.volume = if (pipHasSound) 0f else 1f
        Toast.makeText(this, if (pipHasSound) "Sound from the corner window" else "Sound from the main picture", Toast.LENGTH_SHORT).show()
    }

    private fun openPipPicker() {
        // Uses the loaded live list with hidden groups removed, not the current queue, so any
        // visible live channel can go in the corner.
        val items = Library.live?.items?.filter { it.group !in Store.hidden("live") } ?: emptyList()
        if (items.isEmpty()) {
            Toast.makeText(this, "Open Live TV once first so the channel list is loaded", Toast.LENGTH_LONG).show(); return
        }
        // panelItems and the flag are set before openPanel, which replaces panelItems with the
        // queue only when not picking for the corner.
        panelItems = items
        panelPicksPip = true
        openPanel()
    }

    private fun showOptions() {
        val cur = current ?: return
        // Live/VOD aware menu; labels and actions are built together so they stay in sync
        val options = ArrayList<String>()
        val actions = ArrayList<() -> Unit>()
        // Each label is added together with its action, so the index the dialog returns always
        // matches the right lambda.
        fun opt(label: String, action: () -> Unit) { options.add(label); actions.add(action) }
        if (!cur.vod) {
            val fav = Store.isFav(cur.url)
            opt(if (fav) "Remove from favorites" else "Add to favorites") {
                val now = Store.toggleFav(cur.url)
                Toast.makeText(this, if (now) "Added to favorites" else "Removed from favorites", Toast.LENGTH_SHORT).show()
                showInfo(3000)
            }
            // Shown only after a second live channel has been watched in this session.
            if (lastIndex >= 0) opt("Previous channel") { playIndex(lastIndex) }
        }
        opt("Audio and subtitles") { showTracks() }
        if (cur.vod) opt("Playback speed: " + speedLabel()) { pickSpeed() }
        // Picking this advances the mode and reopens the menu, so repeated presses cycle through
        // the three modes.
        opt("Picture size: " + resizeModes[resizeIndex].second) {
            resizeIndex = (resizeIndex + 1) % resizeModes.size
            playerView.resizeMode = resizeModes[resizeIndex].first
            showOptions()
        }
        if (pip == null) opt("Picture-in-picture: watch a channel in the corner") { openPipPicker() }
        else {
            opt("Corner window: change channel") { openPipPicker() }
            opt(if (pipHasSound) "Corner window: sound from main picture" else "Corner window: sound from it") { swapSound() }
            // Moves one corner clockwise through the four positions and reopens the menu, so the
            // viewer can keep moving it.
            opt("Corner window: move") { pipCorner++; applyPipCorner(); showOptions() }
            opt("Corner window: close") { stopPip() }
        }
        opt("Sleep timer: " + if (sleepMinutes == 0) "off" else "$sleepMinutes min") { pickSleep() }
        AlertDialog.Builder(this)
            .setTitle(cur.name)
            .setItems(options.toTypedArray()) { _, w -> actions[w]() }
            .setNegativeButton("Close", null).show()
    }

    /**
     * Shows "normal" for 1x and "1.5x" style text for other speeds.
     */
    private fun speedLabel() = if (speed == 1f) "normal" else "${speed}x"

    private fun pickSpeed() {
        val opts = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)
        AlertDialog.Builder(this).setTitle("Playback speed")
            .setItems(opts.map { if (it == 1f) "Normal" else "${it}x" }.toTypedArray()) { _, i ->
                speed = opts[i]; player?.setPlaybackSpeed(speed)
            }.setNegativeButton("Close", null).show()
    }

    private fun pickSleep() {
        val opts = listOf(0, 15, 30, 60, 90, 120)
        AlertDialog.Builder(this).setTitle("Sleep timer")
            .setItems(opts.map { if (it == 0) "Off" else "$it minutes" }.toTypedArray()) { _, i ->
                sleepMinutes = opts[i]
                // Any pending timer is cancelled first, so a new choice replaces the old one and
                // "Off" simply cancels.
                handler.removeCallbacks(sleepNow)
                if (sleepMinutes > 0) {
                    // Minutes become milliseconds: 30 gives 30 * 60000 = 1,800,000 ms before
                    // sleepNow closes the player.
                    handler.postDelayed(sleepNow, sleepMinutes * 60_000L)
                    Toast.makeText(this, "Stopping in $sleepMinutes minutes", Toast.LENGTH_SHORT).show()
                }
            }.setNegativeButton("Close", null).show()
    }

    /**
     * Clears the old guide line at once, then fetches now and next on a worker thread for live
     * channels that have an ID and an account.
     */
    private fun loadGuide(ch: Channel) {
        val acc = Store.account
        val sid = ch.vodId
        epgFor = null
        infoEpg.visibility = View.GONE
        if (acc == null || sid == null || ch.vod) return // movies/episodes: nothing
        Thread {
            val text = try {
                // The guide works in epoch seconds, so the clock is divided by 1000 here and the
                // entry times are multiplied by 1000 when formatted.
                val now = System.currentTimeMillis() / 1000
                val pair = Xtream.nowNext(Xtream.shortEpg(acc, sid), now)
                val timeFmt = DateFormat.getTimeInstance(DateFormat.SHORT)
                fun line(tag: String, e: Xtream.EpgEntry?) = e?.let {
                    "$tag: ${it.title}  (${if (tag == "Now") "until " + timeFmt.format(Date(it.stop * 1000)) else timeFmt.format(Date(it.start * 1000))})"
                }
                listOfNotNull(line("Now", pair.first), line("Next", pair.second)).joinToString("\n")
            } catch (e: Exception) { "" }
            runOnUiThread {
                // Dropped if the viewer switched channel or the activity stopped while the request
                // ran.
                if (current?.url != ch.url || player == null) return@runOnUiThread
                // If the provider has no guide for this channel, we say so
                val shown = text.ifBlank { "No guide information from your provider for this channel" }
                epgFor = ch.url; epgText = shown
                infoEpg.text = shown
                infoEpg.visibility = View.VISIBLE
                // If the banner is already showing, its hide timer restarts at 5 s so the fresh
                // guide line can be read.
                if (info.visibility == View.VISIBLE) {
                    handler.removeCallbacks(hideInfo)
                    handler.postDelayed(hideInfo, 5000)
                }
            }
        }.start()
    }

    /** Persist the watching position of a VOD item */
    private fun saveProgress() {
        // Saves only VOD with a known positive duration; live streams and items still loading are
        // skipped.
        val cur = current ?: return
        val p = player ?: return
        if (!cur.vod) return
        val dur = p.duration
        if (dur == C.TIME_UNSET || dur <= 0) return
        Store.saveProgress(cur.url, p.currentPosition, dur)
    }

    // ---- Info + controls ----------------------------------------------------

    private fun showInfo(ms: Long) {
        val q = Library.queue
        val cur = current ?: return
        // The star is added only for live channels that are favorites; VOD never shows it.
        val fav = if (!cur.vod && Store.isFav(cur.url)) "  ★" else ""
        infoTitle.text = cur.name + fav
        infoSub.text = if (cur.episode) cur.group else if (cur.vod) "Movie"
            else "${cur.group}   •   ${Library.queueIndex + 1} of ${q.size}"
        infoHint.text = if (cur.vod)
            "Left/Right: skip 10 sec (hold for more)    OK: pause    Menu: options (audio, speed, corner window)    Back: stop"
        else
            "Up/Down: change channel    Right: picture size    Menu: options (favorite, corner window)    Left: channel list    Rewind: last channel"
        // Show the guide line only when it belongs to this channel
        if (epgFor == cur.url && epgText.isNotBlank()) {
            infoEpg.text = epgText
            infoEpg.visibility = View.VISIBLE
        } else infoEpg.visibility = View.GONE
        info.visibility = View.VISIBLE
        // Restarting the hide timer lets each call set its own display time without an earlier
        // timer hiding the banner too soon.
        handler.removeCallbacks(hideInfo)
        handler.postDelayed(hideInfo, ms)
    }

    /**
     * The bar hides after ms, but hideBar leaves it visible while paused.
     */
    private fun showBar(ms: Long = 4000) {
        bar.visibility = View.VISIBLE
        handler.removeCallbacks(hideBar)
        handler.postDelayed(hideBar, ms)
    }

    private fun seek(dir: Int, repeat: Int) {
        val p = player ?: return
        // hold the button to accelerate: 10s, then 30s, then a minute per step
        val step = when {
            repeat > 20 -> 60_000L
            repeat > 6 -> 30_000L
            else -> 10_000L
        }
        val dur = p.duration
        // With a known duration a forward seek stops one second before the end; with no duration
        // there is no upper limit.
        val max = if (dur == C.TIME_UNSET || dur <= 0) Long.MAX_VALUE else dur - 1000
        p.seekTo((p.currentPosition + dir * step).coerceIn(0, max))
        showBar()
    }

    private fun togglePause() {
        val p = player ?: return
        p.playWhenReady = !p.playWhenReady
        // While paused the bar is scheduled to hide after ten minutes, and hideBar does nothing
        // until playback resumes anyway.
        showBar(if (p.playWhenReady) 3000 else 600_000)
    }

    private fun showTracks() {
        val p = player ?: return
        val items = ArrayList<String>()
        val actions = ArrayList<() -> Unit>()
        // Audio tracks come first, then "Subtitles: off" followed by the subtitle tracks, each
        // label paired with its action by index.
        for (type in listOf(C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT)) {
            val label = if (type == C.TRACK_TYPE_AUDIO) "Audio" else "Subtitles"
            if (type == C.TRACK_TYPE_TEXT) {
                items.add("Subtitles: off")
                actions.add { p.trackSelectionParameters = p.trackSelectionParameters
                    .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build() }
            }
            for (g in p.currentTracks.groups) {
                if (g.type != type) continue
                for (i in 0 until g.length) {
                    if (!g.isTrackSupported(i)) continue
                    val f = g.getTrackFormat(i)
                    // The language tag becomes a readable name in the device locale; distinct()
                    // drops it when it equals the track label.
                    val lang = f.language?.let { Locale.forLanguageTag(it).displayLanguage }
                    val name = listOfNotNull(f.label, lang).distinct().joinToString(" - ")
                        .ifEmpty { "Track ${i + 1}" }
                    val selected = g.isTrackSelected(i)
                    items.add("$label: $name" + if (selected) "   (on)" else "")
                    actions.add {
                        // Re-enables the track type, since "Subtitles: off" may have disabled it,
                        // and overrides the selection for that type with this track.
                        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                            .setTrackTypeDisabled(type, false)
                            .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, i))
                            .build()
                    }
                }
            }
        }
        // "Subtitles: off" is always in the list, so one item or fewer means no supported audio or
        // subtitle tracks were found.
        if (items.size <= 1) { Toast.makeText(this, "No other audio or subtitle tracks", Toast.LENGTH_SHORT).show(); return }
        AlertDialog.Builder(this).setTitle("Audio and subtitles")
            .setItems(items.toTypedArray()) { _, w -> actions[w]() }
            .setNegativeButton("Close", null).show()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While the panel is open, Back, Right and Menu only close it; every other key goes to the
        // default handling.
        if (panel.visibility == View.VISIBLE) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MENU -> {
                    closePanel(); return true
                }
            }
            return super.onKeyDown(keyCode, event)
        }
        // Live and VOD use the same keys differently, so the current item decides which handler
        // runs.
        val handled = if (isVod) vodKey(keyCode, event) else liveKey(keyCode)
        if (handled) return true
        return super.onKeyDown(keyCode, event)
    }

    private fun vodKey(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND ->
                { seek(-1, event.repeatCount); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ->
                { seek(1, event.repeatCount); return true }
            KeyEvent.KEYCODE_MEDIA_NEXT ->
                { current?.let { c -> if (c.episode && Library.queueIndex + 1 < Library.queue.size) playIndex(Library.queueIndex + 1) }; return true }
            KeyEvent.KEYCODE_MEDIA_PREVIOUS ->
                { current?.let { c -> if (c.episode && Library.queueIndex > 0) playIndex(Library.queueIndex - 1) }; return true }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                showInfo(5000); showBar(5000); return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ->
                { if (event.repeatCount == 0) togglePause(); return true }
            KeyEvent.KEYCODE_MEDIA_PLAY ->
                { player?.playWhenReady = true; showBar(3000); return true }
            KeyEvent.KEYCODE_MEDIA_PAUSE ->
                { player?.playWhenReady = false; showBar(600_000); return true }
            KeyEvent.KEYCODE_MENU -> { showOptions(); return true }
            // Returning false lets super.onKeyDown apply the default Back behaviour.
            KeyEvent.KEYCODE_BACK -> return false
        }
        return false
    }

    private fun openPanel() {
        // In normal mode the panel shows the queue, so a row position equals a queue index.
        if (!panelPicksPip) panelItems = Library.queue
        panel.adapter?.notifyDataSetChanged()
        panel.visibility = View.VISIBLE
        info.visibility = View.GONE
        // The queue opens at the current channel, 200 px from the top; the corner picker starts at
        // the first row.
        val pos = if (panelPicksPip) 0 else Library.queueIndex
        (panel.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(pos, 200)
        // Posted so the row's view exists after layout; if it still isn't there, focus goes to the
        // list itself.
        panel.post { panel.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus()
            ?: panel.requestFocus() }
    }

    private fun closePanel() {
        // Resetting the flag makes the next openPanel list the queue again.
        panelPicksPip = false
        panel.visibility = View.GONE
        playerView.requestFocus()
    }

    private fun liveKey(keyCode: Int): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (info.visibility == View.VISIBLE) { handler.removeCallbacks(hideInfo); info.visibility = View.GONE }
                else showInfo(6000)
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                // Up and Channel Down both go to the previous queue entry, and playIndex wraps
                // from the first to the last.
                playIndex(Library.queueIndex - 1); return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_UP -> {
                playIndex(Library.queueIndex + 1); return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> { openPanel(); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                resizeIndex = (resizeIndex + 1) % resizeModes.size
                playerView.resizeMode = resizeModes[resizeIndex].first
                Toast.makeText(this, "Picture: " + resizeModes[resizeIndex].second, Toast.LENGTH_SHORT).show()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> { player?.playWhenReady = false; return true }
            KeyEvent.KEYCODE_MEDIA_PLAY -> { player?.playWhenReady = true; return true }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ->
                { player?.let { it.playWhenReady = !it.playWhenReady }; return true }
            // The rewind key returns to the live channel watched before the current one, so
            // pressing it again switches back.
            KeyEvent.KEYCODE_LAST_CHANNEL, KeyEvent.KEYCODE_MEDIA_REWIND -> {   // rewind button = previous channel
                if (lastIndex >= 0) playIndex(lastIndex)
                else Toast.makeText(this, "No previous channel yet", Toast.LENGTH_SHORT).show()
                return true
            }
            KeyEvent.KEYCODE_MENU -> { showOptions(); return true }
            KeyEvent.KEYCODE_BACK -> return false
        }
        return false
    }

    private inner class PanelAdapter : RecyclerView.Adapter<PanelAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val logo: ImageView = v.findViewById(R.id.logo)
            val name: TextView = v.findViewById(R.id.name)
            val star: TextView = v.findViewById(R.id.star)
            val epg: TextView = v.findViewById(R.id.epg)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = layoutInflater.inflate(R.layout.item_channel, parent, false)
            v.findViewById<View>(R.id.group).visibility = View.GONE
            val vh = VH(v)
            // Reads the position at click time, since the holder may have been rebound; a negative
            // position means the row is no longer bound.
            v.setOnClickListener {
                val pos = vh.bindingAdapterPosition
                if (pos >= 0) {
                    // The channel is read before closePanel, because closing resets the picker
                    // flag.
                    if (panelPicksPip) { val ch = panelItems[pos]; closePanel(); startPip(ch) }
                    else { closePanel(); playIndex(pos) }
                }
            }
            // Long press = add/remove favorite
            v.setOnLongClickListener {
                val pos = vh.bindingAdapterPosition
                // Rebinds just this row so its star follows the new favorite state.
                if (pos >= 0) { Store.toggleFav(panelItems[pos].url); notifyItemChanged(pos) }
                true
            }
            return vh
        }
        /**
         * Guide lines come from the Guide cache when present; otherwise a request is made and the
         * row is refreshed when it completes.
         */
        private fun bindGuide(h: VH, c: Channel) {
            val acc = Store.account
            val sid = c.vodId
            h.epg.visibility = View.GONE
            if (acc == null || sid == null || c.vod) return
            val cached = Guide.peek(acc, sid)
            if (cached != null) {
                val line = Guide.line(cached)
                // A cached but blank guide keeps the line hidden and makes no new request.
                if (line.isNotBlank()) { h.epg.text = line; h.epg.visibility = View.VISIBLE }
                return
            }
            // Ask only while this row still shows the channel; the row updates in place
            // Rows are recycled, so the guide request is only worth making while this holder still
            // shows a channel with the same vodId.
            val stillHere = {
                val pos = h.bindingAdapterPosition
                pos >= 0 && panelItems.getOrNull(pos)?.vodId == sid
            }
            // stillHere lets Guide know whether this row still wants the answer.
            Guide.request(acc, sid, stillHere) {
                runOnUiThread {
                    val pos = h.bindingAdapterPosition
                    if (pos >= 0 && panelItems.getOrNull(pos)?.vodId == sid)
                        // The "guide" payload routes to the partial bind, which redraws only the
                        // guide line and leaves the logo and name alone.
                        notifyItemChanged(pos, "guide")
                }
            }
        }

        override fun onBindViewHolder(h: VH, i: Int) {
            val c = panelItems[i]
            h.name.text = c.name
            val density = resources.displayMetrics.density
            // The logo is requested at 52x36 dp, converted to pixels for this screen's density.
            Images.load(h.logo, c.poster, (52 * density).toInt(), (36 * density).toInt())
            h.star.visibility = if (Store.isFav(c.url)) View.VISIBLE else View.INVISIBLE
            // Only the playing queue entry is at full opacity; in corner-picker mode every row is
            // slightly dimmed.
            h.itemView.alpha = if (!panelPicksPip && i == Library.queueIndex) 1f else 0.85f
            bindGuide(h, c)
        }
        override fun onBindViewHolder(h: VH, position: Int, payloads: MutableList<Any>) {
            // With no payload this is a full bind; with any payload only the guide line is
            // rebound.
            if (payloads.isEmpty()) onBindViewHolder(h, position)
            else panelItems.getOrNull(position)?.let { bindGuide(h, it) }
        }
        override fun getItemCount() = panelItems.size
    }
}
