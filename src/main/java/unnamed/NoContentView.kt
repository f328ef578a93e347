/*
 * Builds a vertical, centred column in code, holding an icon and a text line that are filled only
 * through the two setters.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** The empty state of a list: an icon above a line of text. */
class NoContentView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val image = ImageView(context)
    private val text = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // The order of adding puts the icon above the text.
        addView(image)
        addView(text)
    }

    fun setText(value: String) {
        text.text = value
    }

    /**
     * Null clears the icon.
     */
    fun setImage(drawable: Drawable?) {
        image.setImageDrawable(drawable)
    }
}
