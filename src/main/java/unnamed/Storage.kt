package unnamed

import io.paperdb.Paper

/** The app's key-value store on Paper (initialised by [App]). */
object Storage {
    fun put(key: String, value: Boolean) {
        Paper.book().write(key, value)
    }
}
