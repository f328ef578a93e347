package unnamed

import android.content.Context

/** The height of the system navigation bar, 0 when the device has none. */
fun Context.getNavigationBarHeight(): Int = ThemeUtils.navigationBarHeight(this)

/** The colour the theme gives [attr], e.g. R.attr.colorPrimary. */
fun Context.getAttrColor(attr: Int): Int = ThemeUtils.resolveColor(this, attr)
