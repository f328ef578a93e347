package unnamed

import android.annotation.SuppressLint
import android.content.Context

/** Starts what the app keeps running for its whole life: the history store and the custom tabs binding. */
class AppServices private constructor(private val context: Context) {

    fun start() {
        AnimeDb.getInstance(context).writableDatabase
        CustomTabsHelper.getInstance(context)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: AppServices? = null

        @Synchronized
        fun getInstance(context: Context): AppServices =
            instance ?: AppServices(context.applicationContext).also { instance = it }
    }
}
