package xyz.lorvelin.gotv.view

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_search.*
import unnamed.Anime
import unnamed.AppPrefs
import unnamed.Log2
import unnamed.Sources
import unnamed.SuggestionAdapter
import xyz.lorvelin.gotv.R
import xyz.lorvelin.gotv.view.widget.MovieGridLayoutManager

/** Searches the current source for a keyword; the titles found open their detail screen. */
class SearchActivity : BaseActivity() {
    private val disposables = CompositeDisposable()
    private val adapter by lazy { SuggestionAdapter(this, emptyList()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        results.layoutManager = MovieGridLayoutManager(this, resources.getInteger(R.integer.number_column_anime))
        results.adapter = adapter
        query.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search(v.text.toString().trim())
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    private fun search(keyword: String) {
        if (keyword.isEmpty()) return
        disposables.clear()
        val loader = Sources.loader(AppPrefs.getSource())
        empty.visibility = View.GONE
        progress.visibility = View.VISIBLE
        disposables.add(Observable.fromCallable { loader.search(keyword, "") }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showResults(it) }, {
                Log2.error(it)
                showResults(emptyList())
            }))
    }

    private fun showResults(list: List<Anime>) {
        progress.visibility = View.GONE
        adapter.setItems(list)
        adapter.notifyDataSetChanged()
        empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }
}
