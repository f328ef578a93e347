/*
 * Lists TMDB movies for one genre through the loadData hook of TmdbBaseFragment. newInstance
 * passes the genre id in as a string argument.
 */
package xyz.lorvelin.gotv.view.fragment.tmdb

import android.os.Bundle
import androidx.fragment.app.Fragment
import org.json.JSONObject
import unnamed.AppConfig
import unnamed.RequestParams
import unnamed.TmdbApi
import unnamed.TmdbBaseFragment
import io.reactivex.Observable

class TmdbMovieByCatFragment : TmdbBaseFragment() {

    /**
     * Read lazily; a missing "genre_id" argument throws on first use.
     */
    private val genreId by lazy {
        arguments!!.getString("genre_id")!!
    }

    override fun loadData(): Observable<JSONObject> {
        // Sends the inherited page value, so each load asks for whichever page it currently holds.
        return TmdbApi.instance
            .fetchMoviesByGenre(genreId, AppConfig.tmdbApiKey(), RequestParams.defaults(), page)
    }

    override fun getTitle(): String {
        // The base title followed by the genre id.
        return super.getTitle() + genreId
    }

    companion object {
        fun newInstance(genreId: String): Fragment {
            val fragment =
                TmdbMovieByCatFragment()
            val bundle = Bundle().apply {
                putString("genre_id", genreId)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
