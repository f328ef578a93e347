package unnamed

import android.graphics.Color

object ColorHelper {
    /** The status bar's colour under a toolbar of [color]: a darker shade, transparent stays so. */
    fun forStatusBar(color: Int): Int {
        if (Color.alpha(color) == 0) return color
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] *= 0.8f
        return Color.HSVToColor(Color.alpha(color), hsv)
    }
}
