package xyz.lorvelin.gotv.view.widget

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/** The grid of titles and episodes, [spanCount] columns. */
class MovieGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount)
