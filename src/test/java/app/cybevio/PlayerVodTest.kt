/*
 * Drives PlayerActivity on on-demand titles with key presses and checks seeking, pausing, saved
 * progress, continue watching and the move to the next queued episode. Each test fills
 * Library.queue and Library.queueIndex before starting the player. It then waits for
 * Player.STATE_READY so that positions and titles can be read. Every key press is followed by
 * idling the loopers, so the activity has reacted before the next assertion. Progress is kept in
 * Store under the stream URL, so a test can read back what the player saved.
 */
package app.cybevio

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class PlayerVodTest : AppTest() {
    /**
     * This is a getter, so Stub.server, and with it the stub's port, is read only when a test
     * builds its first URL.
     */
    private val acct get() = XtreamAccount(Stub.server, "demo", "demo123")

    /**
     * The !! assumes the PlayerView already has a player attached once the activity is up; play
     * waits on that player before it returns.
     */
    private fun player(a: PlayerActivity) = a.findViewById<PlayerView>(R.id.playerView).player!!
    private fun text(a: PlayerActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** The player on [queue] at [index], started as the details and series screens start it. */
    private fun play(queue: List<Channel>, index: Int = 0): PlayerActivity {
        val home = Launch.signedIn()
        Library.queue = queue; Library.queueIndex = index
        home.startActivity(Intent(home, PlayerActivity::class.java))
        val a = Launch.next(home) as PlayerActivity
        Launch.waitFor("ready") { player(a).playbackState == Player.STATE_READY }
        return a
    }

    private fun key(a: PlayerActivity, code: Int, repeat: Int = 0) {
        // The repeat argument becomes the event's repeat count, so a test can send what looks like
        // a held key as well as a single press.
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat))
        Launch.idle()
    }

    @Test fun movieSeekPauseSaveAndResume() {
        val movie = Channel("Fast Road", acct.movieUrl("201", "mp4"), "", vod = true, vodId = "201")
        Store.saveProgress(movie.url, 12_000, 30_000)
        val a = play(listOf(movie))
        // Positions are cut down to whole seconds so that drift during playback doesn't matter:
        // 12_437 / 1000 * 1000 gives 12_000. The saved 12 s of 30 s is where playback resumes.
        assertEquals(12_000, player(a).currentPosition / 1000 * 1000)

        // From 12 s, one left press lands on 2 s, a step of 10 s back.
        key(a, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(2_000, player(a).currentPosition / 1000 * 1000)
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        // A single press followed by a held press ends at 29 s, one second short of the 30 s
        // length.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT, repeat = 7)
        assertEquals(29_000, player(a).currentPosition / 1000 * 1000)
        // Holding left and then pressing right once ends at 10 s.
        key(a, KeyEvent.KEYCODE_DPAD_LEFT, repeat = 7)
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(10_000, player(a).currentPosition / 1000 * 1000)

        // Center pauses playback. After five seconds of idle time the bar is still shown, and both
        // the time text and the saved progress read 10 s.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(player(a).playWhenReady)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.bar).visibility)
        assertEquals("0:10 / 0:30", text(a, R.id.timeText))
        assertEquals(10_000L, Store.progress(movie.url)!!.first / 1000 * 1000)

        // Closing the activities saves the position again, so the later step forward shows up as
        // 20 s, and the movie appears in the non-episode continue list.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        Launch.closeAll()
        assertEquals(20_000L, Store.progress(movie.url)!!.first / 1000 * 1000)
        assertEquals(listOf("Fast Road"), Store.continueList(false).map { it.name })
    }

    @Test fun anEndedEpisodeIsFinishedAndTheNextStarts() {
        // The two episodes differ only in the stream id and in the number in the title; the double
        // space in the names is also in the asserted titles.
        val eps = listOf("3001", "3002").mapIndexed { i, id ->
            Channel("City Lights  S01E0${i + 1}", acct.episodeUrl(id, "mp4"), "Arrival", vod = true, episode = true)
        }
        val a = play(eps)
        assertEquals("City Lights  S01E01", text(a, R.id.infoTitle))
        // A held right press runs the first episode to its end. The player is then expected to
        // mark it finished, set queueIndex to 1 and show the second title.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT, repeat = 7)
        Launch.waitFor("next episode") { text(a, R.id.infoTitle) == "City Lights  S01E02" }
        assertTrue(Store.isFinished(eps[0].url))
        assertEquals(1, Library.queueIndex)

        // The menu key opens the player's options; Launch.choose picks entries by their visible
        // text, first the menu item and then the speed.
        key(a, KeyEvent.KEYCODE_MENU)
        Launch.choose("Playback speed")
        Launch.choose("1.5x")
        assertEquals(1.5f, player(a).playbackParameters.speed)
        key(a, KeyEvent.KEYCODE_MENU)
        Launch.choose("Audio and subtitles")
        // Robolectric's device has no decoders, so no track is playable to pick.
        assertEquals("No other audio or subtitle tracks", Launch.toast())
    }
}
