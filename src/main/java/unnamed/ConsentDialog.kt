package unnamed

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog
import xyz.lorvelin.gotv.R

/**
 * The terms and consent dialog: the descriptions added, links to the terms and the privacy
 * policy (opened in a custom tab), and accept / cancel reported to the [Listener].
 */
class ConsentDialog(private val activity: Activity, private val termsUrl: String, private val privacyUrl: String) {
    private val descriptions = ArrayList<String>()
    private var listener: Listener? = null

    interface Listener {
        fun onAccepted(agree: Boolean)
        fun onCancel()
    }

    fun addDescription(text: String) {
        descriptions.add(text)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun show() {
        val links = listOf(R.string.terms_of_service to termsUrl, R.string.privacy_policy to privacyUrl)
            .joinToString(" &nbsp; ") { (label, url) -> "<a href=\"$url\">${activity.getString(label)}</a>" }
        val text = descriptions.joinToString("") { "&#8226; $it<br><br>" } + links
        MaterialDialog(activity).show {
            title(R.string.consent_title)
            message(text = text) { html { CustomTabsHelper.getInstance(activity).openUrl(activity, it) } }
            cancelable(false)
            positiveButton(R.string.consent_accept) { listener?.onAccepted(true) }
            negativeButton(R.string.consent_cancel) { listener?.onCancel() }
        }
    }
}
