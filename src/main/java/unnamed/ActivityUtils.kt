package unnamed

import android.app.Activity

object ActivityUtils {
    /** True while [activity] can still show something: not finishing and not destroyed. */
    fun isAlive(activity: Activity) = !activity.isFinishing && !activity.isDestroyed
}
