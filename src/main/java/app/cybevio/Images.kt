/*
 * Loads remote images into ImageViews asynchronously, and scales views up on focus. load stores
 * the URL in the view's tag, clears the view, and shows a cached bitmap at once. Otherwise it
 * fetches on a three-thread pool. The tag is checked before fetching and again on the main thread,
 * so a reused view now waiting on another URL never gets the old bitmap. A failed fetch leaves the
 * view empty.
 */
package app.cybevio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import java.util.concurrent.Executors

/** Tiny image loader (no library): byte-weighted LRU, 3 workers, async. */
object Images {
    /**
     * Capacity is 24 MB measured by each bitmap's byteCount, so large bitmaps push out more
     * entries.
     */
    private val cache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private val pool = Executors.newFixedThreadPool(3)
    private val ui = Handler(Looper.getMainLooper())

    fun load(view: ImageView, url: String?, w: Int, h: Int) {
        view.tag = url
        view.setImageDrawable(null)
        if (url.isNullOrBlank()) return
        cache.get(url)?.let { view.setImageBitmap(it); return }
        pool.execute {
            if (view.tag != url) return@execute
            val bmp = try { fetch(url, w, h) } catch (e: Exception) { null } ?: return@execute
            cache.put(url, bmp)
            ui.post { if (view.tag == url) {
                // quick fade-in instead of popping
                view.alpha = 0f
                view.setImageBitmap(bmp)
                view.animate().alpha(1f).setDuration(180).start()
            } }
        }
    }

    private fun fetch(url: String, w: Int, h: Int): Bitmap? {
        val conn = Http.open(url, 8000, 10000)
        try {
            val data = conn.inputStream.use { it.readBytes() }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
            var sample = 1
            // Doubles the sample while the next halving still covers the target. For 1000x800 into
            // 200x200, 500x400 fits so sample becomes 2, and 250x200 fits so it becomes 4. 125x100
            // is too small, so the image decodes at 250x200.
            while (bounds.outWidth / (sample * 2) >= w && bounds.outHeight / (sample * 2) >= h) sample *= 2
            return BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply {
                // RGB_565 uses two bytes per pixel and drops alpha.
                inSampleSize = sample; inPreferredConfig = Bitmap.Config.RGB_565
            })
        } finally { conn.disconnect() }
    }
}

// Scales the view up while it has focus; the optional callback runs each time it gains focus.
fun View.popOnFocus(onFocus: (() -> Unit)? = null) {
    setOnFocusChangeListener { v, has ->
        v.animate().scaleX(if (has) 1.08f else 1f).scaleY(if (has) 1.08f else 1f).setDuration(120).start()
        if (has) onFocus?.invoke()
    }
}
