package app.cybevio

import android.view.View

// Scales the view up while it has focus; the optional callback runs each time it gains focus.
fun View.popOnFocus(onFocus: (() -> Unit)? = null) {
    // Losing focus resets the scale to 1f, so the view never stays enlarged.
    setOnFocusChangeListener { v, has ->
        v.animate().scaleX(if (has) 1.08f else 1f).scaleY(if (has) 1.08f else 1f).setDuration(120).start()
        if (has) onFocus?.invoke()
    }
}
