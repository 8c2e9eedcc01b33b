package app.cybevio

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Starts activities the way Android does and follows the ones they start. */
object Launch {
    /** The activity that the manifest's MAIN/LAUNCHER intent names, then whatever it hands over to. */
    fun launcher(): Activity {
        val ctx = RuntimeEnvironment.getApplication()
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
        val info = ctx.packageManager.queryIntentActivities(query, 0).single().activityInfo
        return follow(start(Intent(query).setClassName(info.packageName, info.name)))
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The activity [from] started last, started in turn; [from] itself when it started none. */
    fun follow(from: Activity): Activity {
        idle()
        val next = shadowOf(from).nextStartedActivity ?: return from
        return follow(start(next))
    }

    fun idle() = ShadowLooper.idleMainLooper()

    /** Waits for background work that posts back to the main thread. */
    fun waitFor(what: String = "condition", ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The texts of the shown TextViews (buttons included) under [v], in layout order. */
    fun texts(v: View): List<String> {
        if (!v.isShown) return emptyList()
        if (v is TextView) return listOf(v.text.toString()).filter { it.isNotBlank() }
        if (v is ViewGroup) return (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        return emptyList()
    }
}
