package unnamed

import android.content.Context
import org.xmlpull.v1.XmlPullParser
import xyz.lorvelin.gotv.R

/**
 * The app's config (stands in for Firebase Remote Config, which isn't served): its values come
 * from res/xml/remote_config_defaults.xml. Until [fetch] has run every value reads as empty.
 */
object RemoteConfig {
    @Volatile
    private var values: Map<String, String> = emptyMap()

    /** Values fetched from the config service, over the defaults. No service is reachable here, so only tests set them. */
    @Volatile
    var fetched: Map<String, String> = emptyMap()

    /** Loads the values, then calls [onDone]. */
    fun fetch(context: Context, onDone: () -> Unit) {
        val map = HashMap<String, String>()
        context.resources.getXml(R.xml.remote_config_defaults).use { xml ->
            var key = ""
            var tag = ""
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                when (xml.eventType) {
                    XmlPullParser.START_TAG -> tag = xml.name
                    XmlPullParser.TEXT -> if (tag == "key") key = xml.text.trim() else if (tag == "value") map[key] = xml.text.trim()
                    XmlPullParser.END_TAG -> tag = ""
                }
            }
        }
        values = map + fetched
        onDone()
    }

    fun getString(key: String, default: String = "") = values[key] ?: default
    fun getBoolean(key: String, default: Boolean = false) = values[key]?.toBoolean() ?: default
    fun getLong(key: String, default: Long = 0) = values[key]?.toLongOrNull() ?: default

    fun latestVersionCode() = getLong("latest_version_code").toInt()
    fun minVersionCode() = getLong("min_version_code").toInt()
    fun isUpdateEnabled() = getBoolean("update_enabled")
    fun isForceUpdate() = getBoolean("force_update")
    fun updateMessage() = getString("update_message")
    fun isCheckVersionEnabled() = getBoolean("check_version_enabled")
    fun storePackage() = getString("store_package")
    fun defaultSource() = getString("default_source")
    fun isSplashAdEnabled() = getBoolean("splash_ad_enabled")
    fun splashAdId() = getString("splash_ad_id")
    fun splashAdTimeout() = getLong("splash_ad_timeout")
}
