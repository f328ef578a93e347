package unnamed

import android.app.Activity

object AdHelper {
    /** Called when a full-screen ad over [activity] was closed. */
    fun onAdClosed(activity: Activity) {
        Log2.debug("AdHelper", "ad closed over ${activity.localClassName}")
    }
}
