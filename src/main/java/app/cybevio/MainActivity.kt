package app.cybevio

// Formats a duration in milliseconds as h:mm:ss, or m:ss when under an hour.
fun formatTime(ms: Long): String {
    // Negative input clamps to zero. For example, 3725000 ms gives 1:02:05.
    val s = (ms / 1000).coerceAtLeast(0); val h = s / 3600; val m = s % 3600 / 60; val x = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, x) else "%d:%02d".format(m, x)
}
