/*
 * Plays live channels in PlayerActivity and checks its overlays and remote keys: channel info and
 * guide, zapping with wrap-around, going back to the previous channel, picture modes, the channel
 * panel, the corner window with its sound routing, the sleep timer and retries on a failing
 * stream. Most tests reach the player as a user would, from Live TV's channel list, so the queue
 * holds all four channels. The failing-stream test sets Library.queue by hand and starts the
 * player directly. Looper time is advanced explicitly for the timer and the retries.
 */
package app.cybevio

import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class PlayerLiveTest : AppTest() {
    /**
     * A getter, so every use builds the account from the current Stub.server.
     */
    private val acct get() = XtreamAccount(Stub.server, "demo", "demo123")

    /** The player, started from the Live TV list's "All channels" on channel [index]. */
    private fun watch(index: Int): PlayerActivity {
        val home = Launch.signedIn()
        home.findViewById<View>(R.id.tabLive).performClick()
        val main = Launch.next(home) as MainActivity
        // Four channel rows means the full channel list has loaded before a row is clicked.
        Launch.waitFor("channels") { Launch.rows(main, R.id.channels).size == 4 }
        Launch.item(main, R.id.channels, index).performClick()
        return Launch.next(main) as PlayerActivity
    }

    private fun text(a: PlayerActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * The media3 Player bound to the main view. The test reads its state, media item and volume.
     */
    private fun player(a: PlayerActivity) = a.findViewById<PlayerView>(R.id.playerView).player!!

    @Test fun playsZapsAndShowsTheGuide() {
        val a = watch(0)
        // STATE_READY means the stream loaded far enough to play.
        Launch.waitFor("playing") { player(a).playbackState == Player.STATE_READY }
        assertEquals(acct.liveUrl("101", "ts"), player(a).currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals("News One", text(a, R.id.infoTitle))
        // The sub line shows the group and the position in the queue, here 1 of 4.
        assertEquals("News   •   1 of 4", text(a, R.id.infoSub))
        Launch.waitFor("guide") { text(a, R.id.infoEpg).startsWith("Now: Morning News") }
        assertTrue(text(a, R.id.infoEpg).contains("\nNext: Weather Hour"))

        // Rewind goes to the previously played channel, and none has been played yet.
        Launch.key(a, KeyEvent.KEYCODE_MEDIA_REWIND)
        assertEquals("No previous channel yet", Launch.toast())
        // Up from the first channel wraps to the last one, Late Night, at 4 of 4.
        Launch.key(a, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Late Night", text(a, R.id.infoTitle))
        assertEquals("XXX Adult   •   4 of 4", text(a, R.id.infoSub))
        // Two presses of Down wrap to channel 1 and then reach channel 2, World News.
        Launch.key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        Launch.key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("World News", text(a, R.id.infoTitle))
        // Rewind returns to the channel played just before World News, which is News One.
        Launch.key(a, KeyEvent.KEYCODE_MEDIA_REWIND)
        assertEquals("News One", text(a, R.id.infoTitle))
        // Only the played channels 101, 102 and 104 are recent, compared as sets because the order
        // is not asserted.
        assertEquals(listOf("101", "102", "104").map { stableKey(acct.liveUrl(it, "ts")) }.toSet(), Store.recentUrls().toSet())

        for (mode in listOf("Zoom", "Stretch", "Fit")) {
            // Each press of Right steps the picture mode, ending back on Fit after three presses.
            Launch.key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
            assertEquals("Picture: $mode", Launch.toast())
        }

        // The channel panel: holding OK toggles a favourite, OK plays the row.
        Launch.key(a, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.panel).visibility)
        Launch.item(a, R.id.panel, 2).performLongClick()
        assertTrue(Store.isFav(acct.liveUrl("103", "ts")))
        // Clicking row 2 plays Sport Live and hides the panel. The title gains a star because of
        // the long click above.
        Launch.item(a, R.id.panel, 2).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.panel).visibility)
        assertEquals("Sport Live  ★", text(a, R.id.infoTitle))
    }

    @Test fun menuCornerWindowAndSleepTimer() {
        // Channel index 1 is World News, whose stream is 102.
        val a = watch(1)
        Launch.key(a, KeyEvent.KEYCODE_MENU)
        Launch.choose("Add to favorites")
        assertTrue(Store.isFav(acct.liveUrl("102", "ts")))

        Launch.key(a, KeyEvent.KEYCODE_MENU)
        Launch.choose("Picture-in-picture")
        // After Picture-in-picture, the panel picks the channel for the corner window, which
        // starts muted.
        Launch.item(a, R.id.panel, 2).performClick()
        assertEquals("Corner: Sport Live", Launch.toast())
        val pip = a.findViewById<PlayerView>(R.id.pipView)
        assertEquals(View.VISIBLE, pip.visibility)
        assertEquals(0f, pip.player!!.volume)
        Launch.key(a, KeyEvent.KEYCODE_MENU)
        // Sound moves to the corner window: its volume is 1 and the main player's volume is 0.
        Launch.choose("Corner window: sound from it")
        assertEquals(1f, pip.player!!.volume)
        assertEquals(0f, player(a).volume)
        // One move sends the corner window to the bottom end.
        Launch.choose("Corner window: move")
        assertEquals(Gravity.BOTTOM or Gravity.END, (pip.layoutParams as FrameLayout.LayoutParams).gravity)
        // Closing the corner window hides it and gives the sound back to the main player.
        Launch.choose("Corner window: close")
        assertEquals(View.GONE, pip.visibility)
        assertEquals(1f, player(a).volume)

        Launch.key(a, KeyEvent.KEYCODE_MENU)
        Launch.choose("Sleep timer")
        Launch.choose("15 minutes")
        // After 14 minutes of looper time the activity is still running. The next 61 seconds pass
        // the 15-minute mark and it finishes.
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES)
        assertTrue(!a.isFinishing)
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        assertTrue(a.isFinishing)
    }

    @Test fun aStreamThatFailsIsRetriedThenGivenUp() {
        val home = Launch.signedIn()
        // A single-channel queue whose stream fails to play.
        Library.queue = listOf(Channel("Broken", acct.liveUrl("999", "ts"), "News"))
        // Started without extras, the player plays from Library.queue.
        home.startActivity(android.content.Intent(home, PlayerActivity::class.java))
        val a = Launch.next(home) as PlayerActivity
        // The "(1/3)" counter shows the first of three retries.
        Launch.waitFor("first retry") { text(a, R.id.msg) == "Connection problem - retrying (1/3)…" }
        // The larger step moves looper time faster, because the retries are spread out before the
        // player gives up.
        Launch.waitFor("given up", step = 250) { text(a, R.id.msg).startsWith("Can't play this channel") }
    }
}

