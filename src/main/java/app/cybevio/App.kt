package app.cybevio

import android.app.Application

/** Process-wide init before any Activity touches storage. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any Activity starts, so Store is ready first.
        Store.init(this)
    }
}
