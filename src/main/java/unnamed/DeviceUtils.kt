package unnamed

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import xyz.lorvelin.gotv.utils.ScreenOrientationPlayer
import kotlin.math.min

/** What the device can do, and the player's orientation lock (kept in the app's preferences). */
object DeviceUtils {
    private const val PREFS = "player"
    private const val KEY_ORIENTATION = "orientation"

    /** Window brightness can be set except on TVs. */
    fun isBrightnessSupported(context: Context): Boolean {
        val ui = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return ui.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION
    }

    fun isVolumeSupported(context: Context): Boolean =
        !(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isVolumeFixed

    /** A screen of at least 720 pixels on its short side shows 720p. */
    fun isHighQualityDevice(context: Context): Boolean {
        val metrics = context.resources.displayMetrics
        return min(metrics.widthPixels, metrics.heightPixels) >= 720
    }

    /** The locked orientation; landscape until the user picks another. */
    fun getOrientation(context: Context): ScreenOrientationPlayer? {
        val name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ORIENTATION, ScreenOrientationPlayer.LANDSCAPE.name)
        return ScreenOrientationPlayer.values().firstOrNull { it.name == name }
    }

    fun setOrientation(context: Context, orientation: ScreenOrientationPlayer) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_ORIENTATION, orientation.name).apply()
    }
}
