/*
 * Drives activities under Robolectric the way the system would: each start builds an activity and
 * sets it up, and every intent an activity fires is followed by starting its target in turn. Every
 * controller is kept in started, so closeAll can pause, stop and destroy them newest first between
 * tests. The waiting helpers turn the main looper in small steps while real threads finish
 * background work. The remaining helpers read and act on what is shown: dialog texts and buttons,
 * RecyclerView rows bound through their adapter, remote keys and toasts.
 */
package app.cybevio

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Starts activities the way Android does and follows the ones they start. */
object Launch {
    /**
     * Controllers in start order. closeAll tears them down in reverse and then empties the list.
     */
    private val started = ArrayList<ActivityController<*>>()

    /**
     * A fresh start of the app's process: the activities of an earlier start are closed and the
     * in-memory lists dropped; then the activity that the manifest's MAIN/LAUNCHER intent names,
     * and whatever it hands over to.
     */
    fun launcher(lastUpdateCheck: Long? = System.currentTimeMillis()): Activity {
        // Closing first lets a test call launcher twice, as a process restart would.
        closeAll()
        // Unless a test says otherwise (0: due, null: as the app stored it), today's automatic
        // update check counts as done.
        lastUpdateCheck?.let { Store.lastUpdateCheck = it }
        // Dropping the in-memory lists and the play queue makes the launch load the way a new
        // process does. Store is not touched here, so a login set beforehand survives.
        Library.clear(); Library.queue = emptyList(); Library.queueIndex = 0; Library.autoPlayDone = false
        val ctx = RuntimeEnvironment.getApplication()
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
        // single() fails unless exactly one activity in this package answers MAIN/LAUNCHER.
        val info = ctx.packageManager.queryIntentActivities(query, 0).single().activityInfo
        // The intent keeps the MAIN action and LAUNCHER category, with the component set so start
        // can load the class by name.
        return follow(start(Intent(query).setClassName(info.packageName, info.name)))
    }

    /** A start of the app signed in to the stand-in's sample account. */
    fun signedIn(): Activity {
        // Set before launching, so the launcher activity starts already signed in.
        Store.account = XtreamAccount(Stub.server, "demo", "demo123")
        return launcher()
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        // The intent's component must be set, because the class is loaded by its name.
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // The controller is recorded before setup, so closeAll also reaches an activity whose
        // setup threw.
        return Robolectric.buildActivity(cls, intent).also { started += it }.setup().get()
    }

    /** Closes every activity started so far (their servers and players stop with them). */
    fun closeAll() {
        // Closing runs newest first, so an activity closes before the one that started it. An
        // exception from one activity does not stop the rest.
        for (c in started.reversed()) try { c.pause().stop().destroy() } catch (_: Exception) {}
        started.clear()
        // Intents that a closed activity started but that nobody followed are dropped too.
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) continue
    }

    /** The activity [from] started last, started in turn; [from] itself when it started none. */
    fun follow(from: Activity): Activity {
        // Idling first lets posted work that starts another activity run before the check.
        idle()
        val next = shadowOf(from).nextStartedActivity ?: return from
        // The recursion follows chains of hand-overs until an activity starts nothing.
        return follow(start(next))
    }

    fun idle() = ShadowLooper.idleMainLooper()

    /** Waits for background work that posts back to the main thread, letting screen frames run. */
    fun waitFor(what: String = "condition", ms: Long = 10_000, step: Long = 20, cond: () -> Boolean) {
        // The deadline is wall-clock time because background threads run in real time.
        val end = System.currentTimeMillis() + ms
        while (true) {
            // Each round advances the main looper's clock by step ms, so delayed posts fire as
            // time passes.
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // The real sleep lets background threads progress between rounds: with the defaults
            // that is at most about 10 000 ms of 20 ms rounds.
            Thread.sleep(20)
        }
    }

    /** The dialog shown last. */
    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Whether a dialog showing [text] is up. */
    fun dialogShows(text: String): Boolean =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { texts(it.window!!.decorView).contains(text) } == true

    /** Types [values] into the dialog's text fields, in order, and presses [button]. */
    fun fill(d: AlertDialog, vararg values: String, button: Int = DialogInterface.BUTTON_POSITIVE) {
        // Fields are taken in view-tree order. values fill the first ones and any extra fields
        // keep their text, so a call with no values only presses the button.
        val fields = views(d.window!!.decorView).filterIsInstance<EditText>()
        values.forEachIndexed { i, v -> fields[i].setText(v) }
        d.getButton(button).performClick()
        idle()
    }

    /** The shown view of row [pos] of the list [id], scrolled to and laid out. */
    fun item(a: Activity, id: Int, pos: Int): View {
        val rv = a.findViewById<RecyclerView>(id)
        // Scrolling makes the RecyclerView create the row's view, and the wait lets layout run
        // until the holder exists.
        rv.scrollToPosition(pos)
        var v: View? = null
        waitFor("row $pos") { v = rv.findViewHolderForAdapterPosition(pos)?.itemView; v != null }
        return v!!
    }

    /** The activity [a] started last, started, or null. */
    fun next(a: Activity): Activity? = shadowOf(a).nextStartedActivity?.let { follow(start(it)) }

    /** Presses a button of the shown dialog. */
    fun press(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    /** Picks the list item of the shown dialog that starts with [label]. */
    fun choose(label: String) {
        val d = dialog()
        val list = d.listView
        // first throws when no item starts with the label.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith(label) }
        // performItemClick calls the list's item listener as a real click would, with a freshly
        // made view for that row.
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
        idle()
    }

    /** The texts of each row of the list [id] of [a], every row bound as the list binds it. */
    fun rows(a: Activity, id: Int): List<String> {
        val rv = a.findViewById<RecyclerView>(id)
        @Suppress("UNCHECKED_CAST") val ad = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each row gets a new view holder bound off-screen. Every row is read, not only the shown
        // ones, and the list's own views are left alone.
        return (0 until ad.itemCount).map { i ->
            val vh = ad.createViewHolder(rv, ad.getItemViewType(i))
            ad.bindViewHolder(vh, i)
            texts(vh.itemView).joinToString(" | ")
        }
    }

    /** Presses and releases a remote key on [a]. */
    fun key(a: Activity, code: Int) {
        // The events go straight to the activity, down then up, so both key handlers see the
        // press.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The texts of the shown TextViews (buttons included) under [v], in layout order. */
    fun texts(v: View): List<String> {
        // A hidden or gone view is skipped together with all its children.
        if (v.visibility != View.VISIBLE) return emptyList()
        // Blank texts are dropped, so an empty label adds nothing to a row string.
        if (v is TextView) return listOf(v.text.toString()).filter { it.isNotBlank() }
        if (v is ViewGroup) return (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        return emptyList()
    }
}
