/*
 * Reads screen sizes, system bar heights and theme colours from a Context's resources. Sizes are
 * in pixels, and a system dimension the platform lacks reads as 0.
 */
package unnamed

import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue

/** Screen sizes and theme values. */
object ThemeUtils {

    /** Large screens (tablets, TVs): the smallest width is at least 600dp. */
    fun isTablet(context: Context) = context.resources.configuration.smallestScreenWidthDp >= 600 ||
            (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

    fun screenWidth(context: Context) = context.resources.displayMetrics.widthPixels

    fun screenHeight(context: Context) = context.resources.displayMetrics.heightPixels

    fun statusBarHeight(context: Context) = systemDimen(context, "status_bar_height")

    fun navigationBarHeight(context: Context) = systemDimen(context, "navigation_bar_height")

    private fun systemDimen(context: Context, name: String): Int {
        // The framework's own dimen is looked up by name. An id of 0 means this platform has none,
        // so the bar height reads as 0.
        val id = context.resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /** The colour the theme gives [attr]. */
    fun resolveColor(context: Context, attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        // A colour attribute either names a colour resource or holds the colour inline, where
        // resourceId is 0 and data is the ARGB value.
        return if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
    }
}
