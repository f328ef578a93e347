package unnamed

import android.content.Context
import android.content.SharedPreferences
import xyz.lorvelin.gotv.model.AnimeSource

/** The app's preferences. AppFlags and AdPolicy read the same values under other names. */
object AppPrefs {
    private const val DATA_VERSION = "data_version"
    private const val CHECKED = "checked"
    private const val FULL_MODE = "full_mode"
    private const val PREMIUM = "premium"
    private const val COUNTRY_CODE = "country_code"
    private const val SOURCE = "source"

    private val prefs: SharedPreferences
        get() = App.context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    fun getDataVersion() = prefs.getInt(DATA_VERSION, 0)
    fun setDataVersion(version: Int) = prefs.edit().putInt(DATA_VERSION, version).apply()

    fun isChecked() = prefs.getBoolean(CHECKED, false)
    fun setChecked(checked: Boolean) = prefs.edit().putBoolean(CHECKED, checked).apply()

    fun isFullMode() = prefs.getBoolean(FULL_MODE, false)
    fun setFullMode(fullMode: Boolean) = prefs.edit().putBoolean(FULL_MODE, fullMode).apply()

    /** A purchase state: nothing in the app sets it, so it reads unpaid. */
    fun isPremium() = prefs.getBoolean(PREMIUM, false)

    fun getCountryCode() = prefs.getString(COUNTRY_CODE, "")!!
    fun setCountryCode(code: String) = prefs.edit().putString(COUNTRY_CODE, code).apply()

    fun getSource() = AnimeSource.valueOf(prefs.getString(SOURCE, AnimeSource.THEMOVIEDB.name)!!)
    fun setSource(source: AnimeSource) = prefs.edit().putString(SOURCE, source.name).apply()
}

/** What the app may show: checked = app enabled, full mode = content enabled, premium = ad free. */
object AppFlags {
    fun isAppEnabled() = AppPrefs.isChecked()
    fun isContentEnabled() = AppPrefs.isFullMode()
    fun isAdFree() = AppPrefs.isPremium()
    /** The country the app was checked in; the config's ad tags name countries. */
    fun appTag() = AppPrefs.getCountryCode()
}

object AdPolicy {
    fun isAdFree() = AppPrefs.isPremium()
    fun isAdAllowed() = AppPrefs.isChecked()
}
