package unnamed

import android.view.Surface
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime

/**
 * ExoPlayer's analytics listener with the first-frame callback in its older form
 * (a Surface); state, size and error callbacks come from ExoPlayer as they are.
 */
open class PlayerAnalyticsListener : AnalyticsListener {

    open fun onRenderedFirstFrame(eventTime: EventTime, surface: Surface?) {}

    override fun onRenderedFirstFrame(eventTime: EventTime, output: Any, renderTimeMs: Long) =
        onRenderedFirstFrame(eventTime, output as? Surface)
}
