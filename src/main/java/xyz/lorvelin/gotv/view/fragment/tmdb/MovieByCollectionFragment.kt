/*
 * Loads a single TMDB movie collection through the loadData hook of TmdbBaseFragment. newInstance
 * passes the collection in as a Parcelable argument.
 */
package xyz.lorvelin.gotv.view.fragment.tmdb

import android.os.Bundle
import androidx.fragment.app.Fragment
import org.json.JSONObject
import unnamed.AppConfig
import unnamed.MovieCollection
import unnamed.RequestParams
import unnamed.TmdbApi
import unnamed.TmdbBaseFragment
import io.reactivex.Observable

class MovieByCollectionFragment : TmdbBaseFragment() {

    /**
     * Read lazily on first use, after the arguments bundle is in place.
     */
    private val collection by lazy {
        arguments!!.getParcelable<MovieCollection>("collection")
    }

    override fun loadData(): Observable<JSONObject> {
        return TmdbApi.instance
            .fetchCollection(collection!!.id, AppConfig.tmdbApiKey(), RequestParams.defaults())
    }

    override fun getTitle(): String {
        // The base title followed by the collection id.
        return super.getTitle() + collection!!.id
    }

    /**
     * Marks the listing as unpaged, and loadData sends no page number.
     */
    override val isPaged = false

    companion object {
        fun newInstance(collection: MovieCollection): Fragment {
            val fragment =
                MovieByCollectionFragment()
            val bundle = Bundle()
            bundle.putParcelable("collection", collection)
            fragment.arguments = bundle
            return fragment
        }
    }
}
