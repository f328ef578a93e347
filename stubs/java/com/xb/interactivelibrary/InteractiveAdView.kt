// Stand-in for the interactive ad library's view (com.xb.interactivelibrary, not served here): it
// has no ad to show, so it stays empty and hidden.
package com.xb.interactivelibrary

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class InteractiveAdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        visibility = GONE
    }

    fun show(animate: Boolean, config: String) {}
}
