/*
 * Starts the app under Robolectric at a 960 by 540 landscape size and writes out what it shows,
 * and main can run it without a JUnit harness. show keeps idling the loopers until the settle time
 * has passed, so results from background work are posted before the decor view is drawn into a
 * bitmap.
 */
package app.cybevio

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * README's start command: starts the app through the manifest's MAIN/LAUNCHER intent inside
 * Robolectric, saves what the screen shows to target/screen.png and prints its visible texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class Screen {
    @Test fun show() {
        val a = Launch.launcher()
        // Gives background loads (the lists, the login check) time to post their results.
        val settle = System.currentTimeMillis() + (System.getProperty("settle.ms") ?: "3000").toLong()
        while (System.currentTimeMillis() < settle) { Launch.idle(); Thread.sleep(50) }
        val root = a.window.decorView
        // The bitmap takes the decor view's size after layout; a width or height of zero would
        // make createBitmap throw.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screen.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${a.javaClass.simpleName}, saved to $out")
        Launch.texts(root).forEach { println("  $it") }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            // Preinstrumented jars are switched off for this run. The exit code is 0 only when the
            // test passed, so a calling script can check it.
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val r = JUnitCore.runClasses(Screen::class.java)
            r.failures.forEach { println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
