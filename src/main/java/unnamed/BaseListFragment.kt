/*
 * Loads a paged list through an RxJava Observable, shows it in a grid RecyclerView with
 * swipe-to-refresh, and keeps the loaded items in CacheStore under a key built per class. onCreate
 * restores cached items. onViewCreated builds the views and starts a load only when the restored
 * list is empty or CacheStore reports it expired. Each load runs on the io scheduler and delivers
 * to showResult on the main thread. showResult either replaces the list (expired cache or
 * pull-to-refresh) or appends the new page, then caches it and switches between the list and the
 * empty-state view.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_base_list.*
import org.json.JSONException
import xyz.lorvelin.gotv.R
import xyz.lorvelin.gotv.view.widget.MovieGridLayoutManager
import java.io.IOException

/**
 * A is the item type shown in the list; T is the raw response that createObservable emits and
 * parseItems turns into items.
 */
abstract class BaseListFragment<A, T> : BaseFragment() {

    private lateinit var cacheKey: String
    /**
     * Set by refresh() and cleared when a result or error arrives; while true, showResult replaces
     * the list instead of appending.
     */
    private var refreshing = false

    protected lateinit var disposables: CompositeDisposable
    protected lateinit var adapter: RecyclerAdapter<A, *>
    protected lateinit var loadMore: LoadMoreListener
    protected var callback: ScrollCallback? = null
    /**
     * Holds every item loaded so far across pages; each result swaps in a whole new list, which is
     * then cached.
     */
    protected var items = ArrayList<A>()

    /**
     * Called for the first load, each further page and each refresh with no page argument, so the
     * Observable itself must know what to fetch next.
     */
    abstract fun createObservable(): Observable<T>
    abstract fun getEmptyText(): String
    abstract fun getEmptyIcon(): Int
    abstract fun createAdapter(): RecyclerAdapter<A, *>

    @Throws(IOException::class, JSONException::class)
    protected abstract fun parseItems(response: T): List<A>

    override val layoutId: Int get() = R.layout.fragment_base_list

    open fun getSpanCount(): Int {
        return resources.getInteger(R.integer.number_column_anime)
    }

    open fun getBottomMargin(): Int {
        return requireContext().getNavigationBarHeight()
    }

    open fun getCacheDuration(): Long = DateUtils.HOUR_IN_MILLIS

    open fun buildCacheKey(): String = javaClass.name

    open fun cacheItems(items: List<A>) {
        CacheStore.store(cacheKey, this.items)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host that implements ScrollCallback receives scroll offsets; otherwise callback
        // stays null.
        if (context is ScrollCallback) {
            callback = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // cacheKey keys every CacheStore call, so it must be set before the cached lookup below and
        // before any load.
        cacheKey = buildCacheKey()
        items.addAll(CacheStore.tryGet(cacheKey, ArrayList<A>()))
    }

    override fun onDestroyView() {
        // Cancels pending loads so no late result touches views of a destroyed layout;
        // onViewCreated makes a fresh CompositeDisposable, since a disposed one disposes anything
        // added later.
        disposables.dispose()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        disposables = CompositeDisposable()
        setupSwipeRefresh()
        setupRecyclerView()
        adjustNoContentMargin()
        // Restored items that CacheStore does not report as expired are shown as they are, and no
        // load starts.
        val outOfCache = isCacheExpired()
        if (outOfCache) {
            onBeforeLoad()
            loadData()
            Log2.debug(cacheKey, "loadData outOfCache")
        }
        // Sets the first shadow state 100 ms after view creation: an offset of 0 hides it, and any
        // other offset shows it.
        shadow?.postDelayed({
            if (isShadowEnabled())
                shadow?.visibility =
                    if (list.computeVerticalScrollOffset() == 0) View.GONE else View.VISIBLE
        }, 100)
    }

    private fun setupRecyclerView() {
        val gridLayoutManager = MovieGridLayoutManager(requireContext(), getSpanCount())
        loadMore = object : LoadMoreListener(gridLayoutManager) {
            override fun loadMore(page: Int) {
                // The page number is ignored; hasMore lets a subclass stop further page loads.
                if (hasMore()) {
                    loadData()
                    Log2.debug(LoadMoreListener.TAG, "loadMore")
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Reports the absolute vertical offset, not the dy delta.
                callback?.onScroll(list.computeVerticalScrollOffset())
            }
        }
        adapter = createAdapter()
        list.layoutManager = gridLayoutManager

        list.addOnScrollListener(loadMore)
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (isShadowEnabled())
                    shadow?.visibility =
                        if (list.computeVerticalScrollOffset() == 0) View.GONE else View.VISIBLE
            }
        })
        list.adapter = adapter
        list.addItemDecoration(
            GridSpacingItemDecoration(
                getSpanCount(),
                requireContext().resources.getDimensionPixelOffset(R.dimen.item_anime_grid_space)
            )
        )
        // Restored cached items appear at once, before any load finishes.
        adapter.setItems(items)
    }

    private fun adjustNoContentMargin() {
        val lp = noContent.layoutParams as FrameLayout.LayoutParams
        lp.bottomMargin = getBottomMargin()
        noContent.layoutParams = lp
    }

    protected open fun isRefreshEnabled(): Boolean = true

    open fun shouldShowRefresh(): Boolean = true

    private fun setupSwipeRefresh() {
        swipeRefresh.isEnabled = isRefreshEnabled()
        swipeRefresh.setColorSchemeColors(requireContext().getAttrColor(R.attr.colorPrimary))
        swipeRefresh.setOnRefreshListener {
            // Pull to refresh sets refreshing, so the result replaces the list instead of appending to it.
            refresh()
        }
    }

    /**
     * An empty list always counts as expired, so a first visit or a list that came back empty
     * triggers a load.
     */
    private fun isCacheExpired(): Boolean =
        items.isEmpty() || CacheStore.isCacheExpired(cacheKey, getCacheDuration())

    private fun loadData() {
        swipeRefresh.isRefreshing = shouldShowRefresh()
        // retry(7L) resubscribes up to seven times on error; only after that does the error
        // handler clear the indicator and flag, and no message is shown.
        val disposable = createObservable()
            .retry(7L)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                showResult(it)
            }, {
                refreshing = false
                swipeRefresh.isRefreshing = false
            })
        disposables.add(disposable)
    }

    open fun refresh() {
        refreshing = true
        // Resets loadMore before reloading, so its paging state starts over along with the list
        // this load will replace.
        loadMore.reset()
        loadData()
    }

    open fun hasMore(): Boolean = true

    private fun showResult(response: T) {
        val newItems = parseItems(response)
        list.recycledViewPool.clear()
        // The expiry check uses items as they were before this result. For example, with 20 fresh
        // items and no refresh, a page of 20 gives 40 items, while a pull-to-refresh with 20 new
        // items replaces all 40.
        val newList = if (isCacheExpired() || isRefreshing()) {
            refreshing = false
            adapter.setItems(newItems)
            newItems as ArrayList<A>
        } else {
            val temp = ArrayList<A>()
            temp.addAll(items)
            temp.addAll(newItems)
            adapter.setItems(temp)
            temp
        }
        adapter.notifyDataSetChanged()
        swipeRefresh.isRefreshing = false

        items = newList
        // Caches the whole accumulated list, so a later onCreate restores every page loaded so
        // far.
        cacheItems(items)

        if (items.isEmpty()) {
            list.visibility = View.GONE
            noContent.visibility = View.VISIBLE
            noContent.setText(getEmptyText())
            noContent.setImage(ContextCompat.getDrawable(requireContext(), getEmptyIcon()))
        } else {
            list.visibility = View.VISIBLE
            noContent.visibility = View.GONE
        }
    }

    protected open fun onBeforeLoad() {}

    protected fun isRefreshing() = refreshing

    open fun isShadowEnabled(): Boolean = false
}
