package unnamed

import android.app.Application
import android.content.Context
import io.paperdb.Paper

/**
 * The app's Application (named in the manifest). It gives its context to the objects called
 * without one (AppPrefs, Storage, ...) and initialises Paper before anything reads it.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        Paper.init(this)
    }

    companion object {
        private lateinit var instance: App
        val context: Context get() = instance
    }
}
