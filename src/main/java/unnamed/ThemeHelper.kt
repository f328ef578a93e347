/*
 * Sets AppTheme on an activity, which has to happen before its views are inflated.
 */
package unnamed

import android.app.Activity
import xyz.lorvelin.gotv.R

object ThemeHelper {
    fun applyTheme(activity: Activity) {
        activity.setTheme(R.style.AppTheme)
    }
}
