/*
 * Runs Splash under chosen remote config values, the system properties stubs.country and
 * stubs.store.version, and the default locale and time zone. It checks which way the screen goes:
 * a consent dialog, an update dialog, or a start of MainActivity. It also checks what AppPrefs
 * records. reset clears the config and properties before each test, and restore puts back the
 * locale and zone afterward. Splash works asynchronously, so dialog and home poll for its result.
 */
package xyz.lorvelin.gotv.view

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.R.id.md_button_negative
import com.afollestad.materialdialogs.R.id.md_button_positive
import com.afollestad.materialdialogs.R.id.md_text_title
import io.paperdb.Paper
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.AppPrefs
import unnamed.RemoteConfig
import xyz.lorvelin.gotv.R
import xyz.lorvelin.gotv.StandInTest
import xyz.lorvelin.gotv.model.AnimeSource
import xyz.lorvelin.gotv.view.home.MainActivity

@RunWith(RobolectricTestRunner::class)
class SplashTest : StandInTest() {
    /**
     * JUnit creates a new instance for each test, so these hold the defaults as they were before
     * that test changed them.
     */
    private val locale = Locale.getDefault()
    private val zone = TimeZone.getDefault()

    @Before
    fun reset() {
        // Each test then assigns only the keys it needs.
        RemoteConfig.fetched = emptyMap()
        System.clearProperty("stubs.country")
        System.clearProperty("stubs.store.version")
    }

    @After
    fun restore() {
        Locale.setDefault(locale)
        TimeZone.setDefault(zone)
    }

    private fun start(): Activity = Robolectric.buildActivity(Splash::class.java).setup().get()

    /** Waits for a dialog (other than [old]) and returns it with its title. */
    private fun dialog(old: Dialog? = null): Pair<Dialog, String> {
        // The test waits for a showing dialog other than old, because a dialog from an earlier
        // Splash in the same test can still be the latest.
        waitUntil { ShadowDialog.getLatestDialog().let { it != null && it !== old && it.isShowing } }
        val d = ShadowDialog.getLatestDialog()
        return d to d.findViewById<TextView>(md_text_title).text.toString()
    }

    private fun click(d: Dialog, button: Int) {
        d.findViewById<TextView>(button).performClick()
        // Runs the work the click posted, such as starting the next screen or finishing.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun home(splash: Activity): Intent {
        waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        // Taking the intent off the shadow also consumes it, and its target must be MainActivity.
        return shadowOf(splash).nextStartedActivity.also { assertEquals(MainActivity::class.java.name, it.component!!.className) }
    }

    @Test
    fun countryOutsideTheListGetsConsentThenHomeWithGenresOrFinish() {
        System.setProperty("stubs.country", "US")
        var splash = start()
        val (consent, title) = dialog()
        assertEquals(splash.getString(R.string.consent_title), title)
        // Before consent is given, the country is already stored but full mode stays off.
        assertEquals("US" to false, AppPrefs.getCountryCode() to AppPrefs.isFullMode())
        click(consent, md_button_positive)
        // Builds home from the very intent Splash started.
        val main = Robolectric.buildActivity(MainActivity::class.java, home(splash)).setup().get()
        val genres = main.findViewById<RecyclerView>(R.id.genres)
        waitUntil { genres.childCount == 2 }
        assertEquals("Action", (genres.getChildAt(0) as TextView).text)
        assertTrue(splash.isFinishing)

        splash = start()
        // dialog(consent) makes sure the second Splash's own dialog is the one clicked. Negative
        // finishes without starting anything.
        click(dialog(consent).first, md_button_negative)
        assertTrue(splash.isFinishing)
        assertEquals(null, shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun listedCountryGoesOnInFullModeAndStoresTheSource() {
        // The preset source must be replaced by THEMOVIEDB, with the country read as "VN" when no
        // country property is set.
        AppPrefs.setSource(AnimeSource.ANIMEHAY)
        val intent = home(start())
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(AppPrefs.isChecked() && AppPrefs.isFullMode())
        assertEquals("VN" to AnimeSource.THEMOVIEDB, AppPrefs.getCountryCode() to AppPrefs.getSource())
        // The local data was migrated: Paper's store started again.
        assertEquals(22 to false, AppPrefs.getDataVersion() to Paper.book().read<Boolean>("initial_local"))

        // a source name in lower case on a Turkish device, or one that names no source, still goes on
        Locale.setDefault(Locale("tr"))
        for (name in listOf("themoviedb", "nosuch")) {
            RemoteConfig.fetched = mapOf("default_source" to name)
            home(start())
        }
    }

    @Test
    fun newerVersionShowsUpdateDialogWithLaterAndFinish() {
        // An advertised version code of 23 must count as newer than the running build.
        RemoteConfig.fetched = mapOf("latest_version_code" to "23")
        var splash = start()
        val (update, title) = dialog()
        assertEquals(splash.getString(R.string.alert_new_version), title)
        assertEquals(splash.getString(R.string.update_late), update.findViewById<TextView>(md_button_negative).text)
        click(update, md_button_negative)
        // "Later" lets the flow go on to home.
        home(splash)

        RemoteConfig.fetched = mapOf("latest_version_code" to "23", "force_update" to "true")
        splash = start()
        // With force_update set, the negative button reads as finishing the app and closes it
        // instead.
        val forced = dialog(update).first
        assertEquals(splash.getString(R.string.finish_app), forced.findViewById<TextView>(md_button_negative).text)
        click(forced, md_button_negative)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun liveVersionCheckFollowsTheStorePage() {
        RemoteConfig.fetched = mapOf("check_version_enabled" to "true")
        // The store still shows an older version than this one: the app stays in its limited mode.
        System.setProperty("stubs.store.version", "1.20")
        val splash = start()
        assertEquals(splash.getString(R.string.consent_title), dialog().second)
        assertEquals("" to false, AppPrefs.getCountryCode() to AppPrefs.isFullMode())

        System.clearProperty("stubs.store.version")
        // Once the property is cleared, the same config lets the check pass and store "VN" with
        // full mode.
        home(start())
        assertEquals("VN" to true, AppPrefs.getCountryCode() to AppPrefs.isFullMode())
    }

    @Test
    fun failedLookupFallsBackToTimeZoneAndLanguage() {
        // "none" makes the country lookup fail, so the time zone and language decide.
        System.setProperty("stubs.country", "none")
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"))
        // A Vietnam time zone and Vietnamese language together are expected to grant full mode.
        Locale.setDefault(Locale("vi"))
        home(start())
        assertTrue(AppPrefs.isChecked() && AppPrefs.isFullMode())

        // Checked is cleared so the next run checks again. With the zone moved to Berlin and the
        // language still Vietnamese, a dialog shows and full mode stays off.
        AppPrefs.setChecked(false)
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        start()
        dialog()
        assertFalse(AppPrefs.isFullMode())
    }
}
