package xyz.lorvelin.gotv.view.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import unnamed.AppPrefs
import unnamed.Genre
import unnamed.Log2
import unnamed.Sources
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
                genres.adapter = GenresAdapter(sections.mapNotNull { it.genre })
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

    private class GenresAdapter(private val genres: List<Genre>) : RecyclerView.Adapter<GenresAdapter.Holder>() {
        class Holder(val name: TextView) : RecyclerView.ViewHolder(name)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_text, parent, false) as TextView)

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val genre = genres[position]
            holder.name.text = genre.name
            holder.name.setOnClickListener { AnimeByCategoryActivity.start(it.context, genre) }
        }

        override fun getItemCount() = genres.size
    }
}
