package xyz.lorvelin.gotv.view

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AppPrefs
import unnamed.RemoteConfig
import xyz.lorvelin.gotv.StandInTest

/** Screens against the stand-in: config loaded, app checked and in full mode (as Splash leaves it). */
abstract class ScreenTest : StandInTest() {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun appReady() {
        RemoteConfig.fetch(app) {}
        AppPrefs.setChecked(true)
        AppPrefs.setFullMode(true)
    }

    /** Runs the main looper until [done] holds (loads run on background threads). */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Lays [list] out [height] px tall and returns the view of item [position]. */
    fun item(list: RecyclerView, position: Int, height: Int = 2000): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 600, height)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
}
