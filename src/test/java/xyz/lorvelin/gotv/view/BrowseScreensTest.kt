/*
 * Checks the browse screens on top of ScreenTest's setup: home's genre list, the category and
 * collection lists inside AnimeByCategoryActivity, and search. Each test builds the activity with
 * Robolectric and polls with waitUntil until the loaded adapter matches what is expected. Lists
 * are laid out through item so their view holders exist before they are read or clicked. A screen
 * that gets opened is checked only through the intent recorded on the shadow, not by building it.
 */
package xyz.lorvelin.gotv.view

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.Anime
import unnamed.Genre
import unnamed.MovieCollection
import unnamed.TmdbBaseFragment
import xyz.lorvelin.gotv.R
import xyz.lorvelin.gotv.view.home.MainActivity
import unnamed.NoContentView

@RunWith(RobolectricTestRunner::class)
class BrowseScreensTest : ScreenTest() {

    /**
     * The list screen is opened with one Parcelable extra under key extra. single() requires
     * exactly one TmdbBaseFragment to be attached.
     */
    private fun openList(extra: String, value: android.os.Parcelable): TmdbBaseFragment {
        val intent = Intent(app, AnimeByCategoryActivity::class.java).putExtra(extra, value)
        val activity = Robolectric.buildActivity(AnimeByCategoryActivity::class.java, intent).setup().get()
        return activity.supportFragmentManager.fragments.filterIsInstance<TmdbBaseFragment>().single()
    }

    /**
     * Calls item for each position. Each call lays out the whole list again at its default 2000 px
     * height, so every row gets a holder.
     */
    private fun titles(fragment: TmdbBaseFragment): List<String> {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.list)
        return (0 until list.adapter!!.itemCount).map { (item(list, it).findViewById<TextView>(R.id.title)).text.toString() }
    }

    @Test
    fun homeListsTheGenresAndOpensOneAndSearch() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val genres = home.findViewById<RecyclerView>(R.id.genres)
        // The genres load asynchronously, so the test polls until both are bound.
        waitUntil { genres.adapter?.itemCount == 2 }
        val drama = item(genres, 1) as TextView
        assertEquals("Drama", drama.text)
        drama.performClick()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(AnimeByCategoryActivity::class.java.name, opened.component!!.className)
        // The genre travels as a Parcelable under "category" with its id, here "18".
        assertEquals("18", opened.getParcelableExtra<Genre>("category")!!.id)
        shadowOf(home).clickMenuItem(R.id.search)
        assertEquals(SearchActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun categoryListPagesOnScrollAndRefreshReplacesIt() {
        val fragment = openList("category", Genre("18", "Drama"))
        // Page 1 holds 103 and 104; the German 104 is left out.
        waitUntil { titles(fragment) == listOf("Paper Moons") }
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.list)
        // Lays the list out only 40 px tall, so the following 30 px scroll actually moves it
        // toward the end and can trigger the next page.
        item(list, 0, height = 40)
        list.scrollBy(0, 30)
        waitUntil { titles(fragment) == listOf("Paper Moons", "Quiet Orchard") }
        fragment.refresh()
        waitUntil { titles(fragment) == listOf("Paper Moons") }
        // After the refresh has loaded one page, the test expects page to read 2.
        assertEquals(2, fragment.page)
    }

    @Test
    fun anEmptyGenreShowsTheEmptyState() {
        val fragment = openList("category", Genre("37", "Western"))
        val empty = fragment.requireView().findViewById<NoContentView>(R.id.noContent)
        // The empty state appears only once loading finishes, hence the poll; the list must be
        // hidden at the same time.
        waitUntil { empty.visibility == View.VISIBLE }
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.list).visibility)
    }

    @Test
    fun aCollectionListsItsMovies() {
        val fragment = openList("collection", MovieCollection("5001"))
        waitUntil { titles(fragment) == listOf("Night Runner", "Night Runner 2") }
        // Two titles fill the collection, and no further page is reported.
        assertEquals(false, fragment.hasMore())
    }

    @Test
    fun searchFindsTitlesAndOpensOne() {
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val query = search.findViewById<EditText>(R.id.query)
        query.setText("night")
        // Sends the keyboard's search action, the path a user takes to submit the query.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = search.findViewById<RecyclerView>(R.id.results)
        waitUntil { results.adapter!!.itemCount == 2 }
        // Item 1 is the second result, whose Anime must reach DetailAnimeActivity under "anime".
        item(results, 1).performClick()
        val opened = shadowOf(search).nextStartedActivity
        assertEquals(DetailAnimeActivity::class.java.name, opened.component!!.className)
        assertEquals("Night Runner 2", opened.getParcelableExtra<Anime>("anime")!!.title)
    }
}
