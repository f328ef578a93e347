package xyz.lorvelin.gotv.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Before
import org.robolectric.RuntimeEnvironment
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

    /** Lays [list] out [height] px tall and returns the view of item [position]. */
    fun item(list: RecyclerView, position: Int, height: Int = 2000): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 600, height)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
}
