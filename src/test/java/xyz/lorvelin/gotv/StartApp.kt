/*
 * Each round of the outer loop builds the activity named by the last started intent. It then polls
 * that screen every 50 ms, idling the main looper, until the screen starts another activity,
 * finishes, or stays unchanged for 10 seconds. A screen is printed again whenever its visible text
 * changes, and a dialog whenever a new one is showing. Either change restarts the 10-second wait.
 */
package xyz.lorvelin.gotv

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Not a test: the README's start command (`mvn test -Dtest=StartApp`). It starts the app as the
 * host does, with the stand-in server: the manifest's launcher activity, then every screen it
 * opens, printing the text of each screen and dialog the app reaches as it goes on by itself.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : StandInTest() {
    /**
     * Collects the text of visible TextViews depth first. A view that is not visible hides its
     * whole subtree, and blank texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Blank lines inside a text are collapsed, and each line is indented two spaces under the
     * title.
     */
    private fun print(title: String, root: View) = println(title + texts(root).joinToString("") { "\n  " + it.replace("\n\n", "\n").replace("\n", "\n  ") })

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var dialog: Dialog? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val screen: Activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            intent = null
            var shown = ""
            var quietSince = System.currentTimeMillis()
            while (intent == null && System.currentTimeMillis() - quietSince < 10_000) {
                val now = texts(screen.window.decorView).toString()
                if (now != shown) print("Screen ${screen.javaClass.name}", screen.window.decorView)
                val latest = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
                if (latest != null && latest !== dialog) print("Dialog", latest.window!!.decorView)
                if (now != shown || latest !== dialog) quietSince = System.currentTimeMillis()
                shown = now
                // The last dialog shown is kept after it closes, so it is not printed again while
                // it is still the latest.
                dialog = latest ?: dialog
                intent = shadowOf(screen).nextStartedActivity
                if (intent == null && screen.isFinishing) return println("(${screen.javaClass.name} finished)")
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }
}
