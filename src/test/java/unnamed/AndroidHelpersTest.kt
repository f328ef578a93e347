package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import org.json.JSONObject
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
        helper.openUrl(activity, " https://example.com/terms ")
        assertNull(helper.mConnection)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://example.com/terms"), intent.data)
        assertEquals(CustomTabsIntent.SHOW_PAGE_TITLE, intent.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, -1))
    }

    private fun collect(interstitials: Array<String>, rewarded: Array<String>): String? {
        var json: String? = null
        AdSignalCollector(SignalsStorage()).collectSignals(app, interstitials, rewarded, object : SignalCollectionListener {
            override fun onSignalsCollected(signals: String) { json = signals }
            override fun onSignalsCollectionFailed(error: String) = fail(error)
        })
        return json
    }

    @Test
    fun collectorJson() {
        // No ad service: every placement is there, with no query.
        val json = JSONObject(collect(arrayOf("i1"), arrayOf("r1"))!!)
        assertEquals(2, json.length())
        assertTrue(json.isNull("i1") && json.isNull("r1"))
        assertEquals("", collect(emptyArray(), emptyArray()))
    }
}
