package xyz.lorvelin.gotv.view

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import xyz.lorvelin.gotv.R

private val SPEEDS = listOf(0.5F, 0.75F, 1F, 1.25F, 1.5F, 2F)

/** Lets the user pick a playback speed, [current] checked; [onPicked] gets the new one. */
fun showSpeedDialog(context: Context, current: Float, onPicked: (Float) -> Unit) {
    MaterialDialog(context).show {
        title(R.string.playback_speed)
        listItemsSingleChoice(items = SPEEDS.map { "${it}X" }, initialSelection = SPEEDS.indexOf(current)) { _, index, _ ->
            onPicked(SPEEDS[index])
        }
    }
}
