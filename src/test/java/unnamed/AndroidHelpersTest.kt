/*
 * Robolectric tests for two helpers: CustomTabsHelper opening a link from an activity, and
 * AdSignalCollector reporting through a SignalCollectionListener. Both run synchronously, so each
 * result is read as soon as the call returns.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidHelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun customTabsOpenUrlWithNoBrowserServiceBound() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val helper = CustomTabsHelper(activity)
        // The spaces around the url must be trimmed, because the intent's data is compared with
        // the bare url below. The activity only records the started intent and does not launch it.
        helper.openUrl(activity, " https://example.com/terms ")
        assertNull(helper.mConnection)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://example.com/terms"), intent.data)
        assertEquals(CustomTabsIntent.SHOW_PAGE_TITLE, intent.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, -1))
    }

    /**
     * Returns what the listener received before collectSignals returned, with a failure's text
     * prefixed by "failed: ". It returns null if no callback ran during the call.
     */
    private fun collect(interstitials: Array<String>, rewarded: Array<String>): String? {
        var result: String? = null
        AdSignalCollector(SignalsStorage()).collectSignals(app, interstitials, rewarded, object : SignalCollectionListener {
            override fun onSignalsCollected(signals: String) { result = signals }
            override fun onSignalsCollectionFailed(error: String) { result = "failed: $error" }
        })
        return result
    }

    @Test
    fun collectorReportsTheFailureOrNoPlacements() {
        // No ad service: every placement fails, and so does the collection.
        assertEquals("failed: No ad service", collect(arrayOf("i1"), arrayOf("r1")))
        // Without placements, the success callback runs rather than the failure one, unlike the
        // case above where every placement failed.
        assertEquals("", collect(emptyArray(), emptyArray()))
    }
}
