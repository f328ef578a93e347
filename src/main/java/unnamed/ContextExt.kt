package unnamed

import android.content.Context
import android.util.TypedValue

/** The height of the system navigation bar, 0 when the device has none. */
fun Context.getNavigationBarHeight(): Int {
    val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return if (id > 0) resources.getDimensionPixelSize(id) else 0
}

/** The colour the theme gives [attr], e.g. R.attr.colorPrimary. */
fun Context.getAttrColor(attr: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    return value.data
}
