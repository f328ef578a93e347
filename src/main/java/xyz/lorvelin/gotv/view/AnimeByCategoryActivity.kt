package xyz.lorvelin.gotv.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import unnamed.Genre
import unnamed.MovieCollection
import xyz.lorvelin.gotv.R
import xyz.lorvelin.gotv.view.fragment.tmdb.MovieByCollectionFragment
import xyz.lorvelin.gotv.view.fragment.tmdb.TmdbMovieByCatFragment

/** The titles of a genre, or of a collection when it is given one. */
class AnimeByCategoryActivity : BaseActivity() {

    companion object {
        fun start(context: Context, category: Genre) {
            context.startActivity(Intent(context, AnimeByCategoryActivity::class.java).putExtra("category", category))
        }

        fun start(context: Context, collection: MovieCollection) {
            context.startActivity(Intent(context, AnimeByCategoryActivity::class.java).putExtra("collection", collection))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val category = intent.getParcelableExtra<Genre>("category")
        title = category?.name ?: getString(R.string.collection)
        if (savedInstanceState == null) {
            val fragment = if (category != null) TmdbMovieByCatFragment.newInstance(category.id)
            else MovieByCollectionFragment.newInstance(intent.getParcelableExtra("collection")!!)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
