package unnamed

import android.os.Bundle
import io.reactivex.Observable
import org.json.JSONObject
import xyz.lorvelin.gotv.R
import xyz.lorvelin.gotv.api.tmdb.TmdbLoader

/**
 * A grid of TMDB titles read from the JSON [loadData] returns. A paged list asks for [page],
 * which starts at 1 on a first load or a refresh and then follows the last page loaded.
 */
abstract class TmdbBaseFragment : BaseListFragment<Anime, JSONObject>() {

    var page = 1
        private set
    private var totalPages = 1

    open val isPaged = true

    abstract fun loadData(): Observable<JSONObject>

    /** Names the list; it keys its cache, so each genre or collection keeps its own. */
    open fun getTitle(): String = javaClass.simpleName + "_"

    override fun buildCacheKey() = getTitle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cached items come with the paging they were loaded with.
        val paging = CacheStore.tryGet(getTitle() + PAGING, arrayListOf(page, totalPages))
        page = paging[0]
        totalPages = paging[1]
    }

    override fun cacheItems(items: List<Anime>) {
        super.cacheItems(items)
        CacheStore.store(getTitle() + PAGING, arrayListOf(page, totalPages))
    }

    override fun createObservable() = loadData()

    override fun onBeforeLoad() {
        page = 1
    }

    override fun refresh() {
        page = 1
        super.refresh()
    }

    override fun hasMore() = isPaged && page <= totalPages

    override fun parseItems(response: JSONObject): List<Anime> {
        totalPages = response.optInt("total_pages", 1)
        page = response.optInt("page", page) + 1
        return ArrayList(TmdbLoader.parseSearchResults(response))
    }

    override fun createAdapter(): RecyclerAdapter<Anime, *> = SuggestionAdapter(requireActivity(), items)

    override fun getEmptyText(): String = getString(R.string.no_titles)

    override fun getEmptyIcon() = R.drawable.ic_empty

    companion object {
        private const val PAGING = ".paging"
    }
}
