package unnamed

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page once the grid is scrolled to within [THRESHOLD] items of its end, one
 * request per page: the next is asked only after the list has grown. [reset] starts over.
 */
abstract class LoadMoreListener(private val layoutManager: GridLayoutManager) : RecyclerView.OnScrollListener() {
    private var page = 1
    private var lastCount = 0
    private var loading = false

    abstract fun loadMore(page: Int)

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val count = layoutManager.itemCount
        if (loading && count > lastCount) loading = false
        if (!loading && dy > 0 && count > 0 &&
            layoutManager.findLastVisibleItemPosition() + THRESHOLD >= count
        ) {
            loading = true
            lastCount = count
            page++
            loadMore(page)
        }
    }

    fun reset() {
        page = 1
        lastCount = 0
        loading = false
    }

    companion object {
        const val TAG = "LoadMoreListener"
        private const val THRESHOLD = 4
    }
}
