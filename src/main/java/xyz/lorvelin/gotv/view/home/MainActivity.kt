package xyz.lorvelin.gotv.view.home

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import unnamed.AppPrefs
import unnamed.Log2
import unnamed.Sources
import unnamed.TextListAdapter
import xyz.lorvelin.gotv.R
import xyz.lorvelin.gotv.view.AnimeByCategoryActivity
import xyz.lorvelin.gotv.view.BaseActivity
import xyz.lorvelin.gotv.view.SearchActivity

/** Home: the current source's genres, each opening its list, and a search action. */
class MainActivity : BaseActivity() {
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        genres.layoutManager = LinearLayoutManager(this)
        disposables.add(Sources.loader(AppPrefs.getSource()).getGenres()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ sections ->
                val list = sections.mapNotNull { it.genre }
                genres.adapter = TextListAdapter(list, { it.name }) { view, position ->
                    AnimeByCategoryActivity.start(view.context, list[position])
                }
            }, { Log2.error(it) }))
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.search) startActivity(Intent(this, SearchActivity::class.java))
        return super.onOptionsItemSelected(item)
    }
}
