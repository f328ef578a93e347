/*
 * Shows the details of one anime or movie: poster, info rows, categories, rating, episodes grouped
 * by season, extra videos, suggestions and several ad slots. launch() puts the Anime into the
 * intent, and onCreate first binds whatever that object already holds. loadAnime then fetches the
 * full detail only when shouldReload() allows it. onAnimeLoaded swaps in the new Anime, rebinds it
 * and starts the video, episode and suggestion loads, each of which updates its own section on the
 * main thread. Watchlist, subscription and history state come from AnimeDb on every check.
 * EventBus is registered only between onResume and onPause, and it refreshes the episode list when
 * play progress changes.
 */
package xyz.lorvelin.gotv.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.google.firebase.analytics.FirebaseAnalytics
import com.ms.square.android.expandabletextview.ExpandableTextView
import com.xb.interactivelibrary.InteractiveAdView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import unnamed.Anime
import unnamed.AnimeDb
import unnamed.AppConfig
import unnamed.AppFlags
import unnamed.BaseLoader
import unnamed.BlurUtils
import unnamed.ColorHelper
import unnamed.Episode
import unnamed.EpisodesAdapter
import unnamed.Genre
import unnamed.GridSpacingItemDecoration
import unnamed.ImageLoader
import unnamed.InteractiveAds
import unnamed.InteractiveListener
import unnamed.Log2
import unnamed.SeasonsAdapter
import unnamed.SuggestionAdapter
import unnamed.ThemeUtils
import unnamed.Video
import unnamed.VideosAdapter
import xyz.lorvelin.gotv.R
import xyz.lorvelin.gotv.ads.BannerWrapper
import xyz.lorvelin.gotv.ads.XyzBanner
import xyz.lorvelin.gotv.ads.XyzNativeAds
import xyz.lorvelin.gotv.bus.BusEvent
import xyz.lorvelin.gotv.model.AnimeSource
import xyz.lorvelin.gotv.view.widget.ImageViewRatio
import xyz.lorvelin.gotv.view.widget.MovieGridLayoutManager

/**
 * Most sections read the mutable anime field, so they are rebuilt from it after every successful
 * detail load instead of being patched in place.
 */
class DetailAnimeActivity : BaseActivity() {

    companion object AnimeLauncher {
        /**
         * poster is the shared element for the opening animation. Pass null to start the screen
         * without a transition.
         */
        fun launch(activity: Activity, anime: Anime, poster: View?) {
            val intent = Intent(activity, DetailAnimeActivity::class.java)
            intent.putExtra("anime", anime)
            // The flag is true only when the title is empty, for example for an item that carries
            // little more than its key.
            intent.putExtra("from_news", anime.title().isEmpty())
            poster?.let {
                // The name "poster" must match the transition name that onCreate sets on the
                // poster view, or the shared-element animation has nothing to pair with.
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, it, "poster")
                ContextCompat.startActivity(activity, intent, options.toBundle())
            } ?: activity.startActivity(intent)
        }
    }

    private lateinit var anime: Anime
    private var fromNews: Boolean = false
    /**
     * Starts at season 1, but updateEpisodesSection overwrites it with the last played season
     * before the season strip is built.
     */
    private var selectedSeason = 1
    private lateinit var loader: BaseLoader
    private lateinit var animeDb: AnimeDb
    /**
     * Set by pull-to-refresh so that shouldReload() passes, and cleared only in onAnimeLoaded.
     * After a failed load it stays true, so the next loadAnime call reloads again.
     */
    private var refreshing = false
    /**
     * Filled by the layout listener in setupPosterLayout and used as the scroll threshold in
     * onScrollChanged. It is 0 until the first layout pass.
     */
    private var posterHeight = 0
    /**
     * Acts as a cache: loadVideos fetches only while this list is empty, and later detail reloads
     * reuse its contents.
     */
    private val videos = ArrayList<Video>()
    /**
     * Holds every load subscription so that onDestroy can cancel all of them at once.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the content draw behind the status bar, and the transparent color lets the
            // poster show through it.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            window.statusBarColor = Color.TRANSPARENT
        }

        // The !! throws if the extra is missing, so this screen has to be opened through launch()
        // or with an equivalent "anime" parcel.
        anime = intent.getParcelableExtra<Anime>("anime")!!
        fromNews = intent.getBooleanExtra("from_news", false)
        // The loader is taken once from the launch object and kept, even after onAnimeLoaded
        // replaces the anime field.
        loader = anime.loader()
        animeDb = AnimeDb.getInstance(this)

        // Must come before every findViewById call below.
        setContentView(R.layout.activity_detail_anime)
        ViewCompat.setTransitionName(findViewById(R.id.poster), "poster")

        // Order matters here: the views are configured and the locally known data is bound before
        // loadAnime can replace the anime and rebind it.
        setupToolbar()
        setupRefresh()
        setupPosterLayout()
        updateActionButtons()
        setupScrollListener()
        bindClickListeners()
        bindAnimeInfo()
        loadAnime()
        loadTopBanner()
        loadNativeAds()
        showInteractiveAd()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_detail_anime, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Disposing first stops pending loads from delivering results to views that are being torn
        // down.
        disposables.dispose()
        findViewById<XyzBanner>(R.id.banner).destroy()
        findViewById<XyzBanner>(R.id.bannerBottom).destroy()
        Log2.debug("DetailAnimeActivity", "onDestroy")
        super.onDestroy()
    }

    @Subscribe
    fun onEvent(event: BusEvent) {
        // Only the play-progress event is handled, and every other BusEvent value is ignored.
        when {
            event == BusEvent.UPDATE_PROGRESS_PLAY_EPISODES -> refreshEpisodes()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.search -> openSearch()
            R.id.imdb -> openImdbReviews()
            R.id.delete_history_play -> showDeleteHistoryDialog()
            // Home acts as back. The result still comes from super for every item.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Any exception from unregistering is printed and swallowed, so super.onPause always runs.
        try {
            EventBus.getDefault().unregister(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.search)?.isVisible = AppFlags.isContentEnabled() && AppFlags.isAppEnabled()
        // The delete-history item appears only while AnimeDb reports playable history for this
        // key. refreshEpisodes calls invalidateOptionsMenu so this is evaluated again.
        menu?.findItem(R.id.delete_history_play)?.isVisible = animeDb.isHistoryPlayable(anime.key())
        // Guards openImdbReviews, which puts imdbId() straight into the URL.
        menu?.findItem(R.id.imdb)?.isVisible = anime.imdbId() != null
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        try {
            EventBus.getDefault().register(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs on every resume, so progress saved while another screen was in front shows up here
        // on return.
        refreshEpisodes()
    }

    fun onAddWatchlistClick(view: View) {
        // The button stays disabled while the state is read and flipped, then updateActionButtons
        // redraws it from the new database value.
        findViewById<ImageButton>(R.id.addWatchlist).isEnabled = false
        val inWatchlist = animeDb.isInWatchlist(anime.key())
        animeDb.setWatchlist(anime, !inWatchlist)
        updateActionButtons()
        findViewById<ImageButton>(R.id.addWatchlist).isEnabled = true
    }

    fun onTrailerClick(view: View) {
        // The !! relies on bindAnimeInfo hiding the trailer button whenever trailer() is null or
        // empty.
        TrailerActivity.start(this, anime.trailer()!!)
    }

    fun onDownloadClick(view: View) {
        DownloaderActivity.start(this, anime)
    }

    fun onNotificationClick(view: View) {
        val subscribed = animeDb.isSubscribed(anime.key())
        // The message is picked from the state before the toggle: an anime that was subscribed
        // shows unsubscribe_success, and then setSubscribed stores the opposite.
        Toast.makeText(this, if (subscribed) R.string.unsubscribe_success else R.string.subscribe_success, Toast.LENGTH_SHORT).show()
        animeDb.setSubscribed(anime, !subscribed)
        updateActionButtons()
    }

    fun onPlayClick(view: View) {
        // Plays the first episode of the whole list, not of the selected season. The play button
        // is made visible only when episodes exist.
        playEpisode(anime.episodes()[0].id())
    }

    private fun measurePoster() {
        // Called on every global layout, so the threshold follows any change in the poster's size.
        posterHeight = findViewById<ImageViewRatio>(R.id.poster)!!.height
    }

    // The toolbar becomes opaque and shows the title once the poster has scrolled past
    private fun onScrollChanged(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // With a 600px poster, scrollY 599 keeps the toolbar transparent, and scrollY 600 or more
        // makes it opaque.
        val color = if (scrollY >= posterHeight) Color.parseColor("#666768") else Color.TRANSPARENT
        findViewById<Toolbar>(R.id.toolbar)!!.setBackgroundColor(color)
        setStatusBarColor(ColorHelper.forStatusBar(color))
        // The title appears only when the bar is opaque, so it is never drawn over the poster.
        findViewById<Toolbar>(R.id.toolbar)!!.title = if (color == Color.TRANSPARENT) "" else anime.title()
    }

    private fun onRefreshRequested() {
        // Sets the flag before loading because loadAnime skips the fetch unless shouldReload() is
        // true.
        refreshing = true
        loadAnime()
    }

    private fun onAnimeLoadError(t: Throwable) {
        Log2.error(Exception(t))
        // Stops the spinner but leaves refreshing set and the current data on screen.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
    }

    private fun onAnimeLoaded(anime: Anime) {
        // Every later read, including the episode and suggestion loads started below, uses this
        // newly loaded object.
        this.anime = anime
        refreshing = false
        bindAnimeInfo()
        loadVideos()
        loadEpisodes()
        loadSuggestions()
        // Menu visibility depends on imdbId() and on history, and both may change with the new
        // data.
        invalidateOptionsMenu()
    }

    private fun onEpisodesLoaded(episodes: List<Episode>) {
        Log2.debug("loadListEpisode", episodes.toString())
        // The episodes are stored on the anime first, because the section, the play button and
        // playEpisode all read anime.episodes().
        anime.setEpisodes(episodes)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        updateEpisodesSection()
        updatePlayButton()
        // The bottom banner is loaded only after episodes arrive, because it depends on the loaded
        // anime.
        loadBottomBanner()
    }

    private fun logLoadError(t: Throwable) {
        Log2.error(Exception(t))
    }

    private fun onSuggestionsLoaded(suggestions: List<Anime>) {
        anime.setSuggestions(suggestions)
        Log2.debug("TMDB", suggestions.toString())
        setupSuggestions()
    }

    private fun logSuggestionsError(t: Throwable) {
        Log2.error(Exception(t))
    }

    private fun onVideosLoaded(videos: List<Video>) {
        if (videos.isNotEmpty()) {
            // Appends to the cached list. Since loadVideos fetches only while the cache is empty,
            // this normally fills it from empty.
            this.videos.addAll(videos)
            setupVideos(this.videos)
        }
    }

    private fun logVideosError(t: Throwable) {
        Log2.error(Exception(t))
    }

    private fun playEpisode(episodeId: String) {
        // The index refers to the full episode list, not to the selected season, so AnimePlayer
        // receives a position in anime.episodes().
        val index = indexOfEpisode(episodeId)
        AnimePlayer.start(this, anime, index)
        Log2.debug("DETAILANIME", index.toString())
        FirebaseAnalytics.getInstance(this).logEvent("Play", Bundle.EMPTY)
    }

    private fun indexOfEpisode(episodeId: String): Int {
        // Linear scan that returns the first matching id. An unknown id falls through to 0, which
        // plays the first episode.
        anime.episodes().forEachIndexed { index, episode ->
            if (episode.id() == episodeId) {
                return index
            }
        }

        return 0
    }

    // Season of the last played episode, or the first season if none matches
    private fun findLastPlayedSeason(): Int {
        // The stored id is matched against the current episode list, so an id that is no longer
        // listed falls back to the first season.
        val lastKey = animeDb.getLastWatchedEpisodeId(anime.key())
        anime.episodes().forEach {
            if (it.id() == lastKey) {
                return it.season()
            }
        }
        // Indexing [0] requires at least one episode. Its only caller, updateEpisodesSection,
        // reaches this only after checking that episodes are not empty.
        return getSeasonNumbers()[0]
    }

    private fun getSeasonEpisodes(): List<Episode> {
        // Keeps the episodes of selectedSeason in their original list order.
        val episodes = ArrayList<Episode>()
        anime.episodes().forEach {
            if (it.season() == selectedSeason) {
                episodes.add(it)
            }
        }
        return episodes
    }

    private fun getSeasonNumbers(): List<Int> {
        // Collects distinct season numbers in order of first appearance: episodes in seasons 2, 1,
        // 2, 3 give [2, 1, 3]. The list is not sorted.
        val numbers = ArrayList<Int>()
        anime.episodes().forEach {
            if (numbers.indexOf(it.season()) == -1) {
                numbers.add(it.season())
            }
        }
        return numbers
    }

    /**
     * A clickable span over one category name in the categories line. Tapping it opens the list of
     * titles in that category.
     */
    private inner class CategorySpan(private val context: Context,
                                     private val category: Genre
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            AnimeByCategoryActivity.start(context, category)
        }

        override fun updateDrawState(ds: TextPaint) {
            // Removes the link underline and sets the link color. setupCategories also puts a
            // ForegroundColorSpan with the genre's own color over the same range.
            ds.isUnderlineText = false
            ds.linkColor = ContextCompat.getColor(context, R.color.colorPrimary)
        }
    }

    private fun updateActionButtons() {
        // The database is queried on each call, so the icons always match the stored watchlist and
        // subscription state.
        findViewById<ImageButton>(R.id.addWatchlist).setImageResource(if (animeDb.isInWatchlist(anime.key()))
            R.drawable.ic_check_white_24dp else R.drawable.ic_add_white_24dp)
        findViewById<ImageButton>(R.id.addWatchlist).setBackgroundResource(
            if (animeDb.isInWatchlist(anime.key())) R.drawable.bg_circle_action_btn_selected
            else R.drawable.bg_circle_action_btn
        )

        findViewById<ImageButton>(R.id.notification).setImageResource(if (animeDb.isSubscribed(anime.key()))
            R.drawable.ic_notifications_active_white_24dp else R.drawable.ic_notifications_off_white_24dp)

        findViewById<ImageButton>(R.id.notification)
            .setBackgroundResource(
                if (!animeDb.isSubscribed(anime.key())) R.drawable.bg_circle_action_btn
                else R.drawable.bg_circle_action_btn_selected
            )
    }

    private fun openImdbReviews() {
        val tabsIntent = CustomTabsIntent.Builder().build()
        // The path is the IMDb id followed by /reviews/, and the page opens in a Custom Tab.
        val reviewsUrl = "https://www.imdb.com" +
                "/title/" + anime.imdbId() + "/reviews/"
        tabsIntent.launchUrl(this, Uri.parse(reviewsUrl))
    }

    private fun bindClickListeners() {
        // Every action button is wired in code and forwards to one of the public on*Click
        // handlers.
        findViewById<ImageButton>(R.id.addWatchlist)!!.setOnClickListener { onAddWatchlistClick(it) }
        findViewById<ImageButton>(R.id.trailer)!!.setOnClickListener { onTrailerClick(it) }
        findViewById<ImageButton>(R.id.download)!!.setOnClickListener { onDownloadClick(it) }
        findViewById<ImageButton>(R.id.notification)!!.setOnClickListener { onNotificationClick(it) }
        findViewById<ImageButton>(R.id.play)!!.setOnClickListener { onPlayClick(it) }
    }

    private fun updatePlayButton() {
        // When the flags are on but there are no episodes, the play button's visibility is left as
        // it was. The download button is updated only through this path.
        if (AppFlags.isContentEnabled() && AppFlags.isAppEnabled()) {
            if (anime.episodes().isNotEmpty()) {
                findViewById<ImageButton>(R.id.play).visibility = View.VISIBLE
                updateDownloadButton()
            }
        } else findViewById<ImageButton>(R.id.play).visibility = View.GONE
    }

    private fun updateRating() {
        // Hidden when the rating is empty, although the text is still set. A rating of "8.1" with
        // a count of 1200 reads "<rate label> :  8.1 ( 1200 )".
        findViewById<TextView>(R.id.rateCount).visibility =
            if (anime.rating().isEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.rateCount).text =
            getString(R.string.rate) + " :  " + anime.rating() + " ( " + anime.ratingCount() + " )"
    }

    private fun openSearch() {
        startActivity(Intent(this, SearchActivity::class.java))
    }

    private fun setupSuggestions() {
        // Hidden when there are no suggestions or when either app flag is off.
        if (anime.suggestions().isEmpty() || !AppFlags.isContentEnabled() || !AppFlags.isAppEnabled())
            findViewById<LinearLayout>(R.id.suggestionContainer).visibility = View.GONE
        else {
            findViewById<LinearLayout>(R.id.suggestionContainer).visibility = View.VISIBLE
            val adapter = SuggestionAdapter(this, anime.suggestions())
            val llm = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            findViewById<RecyclerView>(R.id.suggestion)!!.adapter = adapter
            findViewById<RecyclerView>(R.id.suggestion)!!.layoutManager = llm
            // Removes the decoration added by an earlier call before adding a new one, so repeated
            // rebinds do not stack extra spacing.
            if (findViewById<RecyclerView>(R.id.suggestion)!!.itemDecorationCount > 0)
                findViewById<RecyclerView>(R.id.suggestion)!!.removeItemDecorationAt(0)
            findViewById<RecyclerView>(R.id.suggestion)!!.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // Each item gets half the spacing on both sides, so a 16px dimension gives 8px
                    // per side and 16px between neighbours.
                    outRect.right = resources.getDimensionPixelOffset(R.dimen.item_anime_grid_space) / 2
                    outRect.left = outRect.right
                }
            })
        }
    }

    private fun updateInfoRows() {
        findViewById<TextView>(R.id.yearInfo).visibility = if (anime.year().isEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.yearInfo).text = anime.year()
        if (!anime.isMovie()) {
            // Shows the loaded count over the total, for example "12 / 24".
            findViewById<TextView>(R.id.episodeInfo).text = "${anime.episodeCount()} / ${anime.totalEpisodes()}"
            findViewById<TextView>(R.id.episodeInfo).visibility = View.VISIBLE
            findViewById<TextView>(R.id.durationInfo).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.durationInfo).text = anime.duration()
            findViewById<TextView>(R.id.episodeInfo).visibility = View.GONE
            findViewById<TextView>(R.id.durationInfo).visibility =
                if (anime.duration().isNotEmpty()) View.VISIBLE else View.GONE
        }
        // Titles from THEMOVIEDB never show the episode count, even when they are not movies.
        if (anime.source() == AnimeSource.THEMOVIEDB) {
            findViewById<TextView>(R.id.episodeInfo).visibility = View.GONE
        }
    }

    private fun setupVideos(videos: List<Video>) {
        // An empty list leaves the container's visibility unchanged rather than hiding it.
        if (videos.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.videosContainer).visibility = View.VISIBLE
            val adapter = VideosAdapter(videos)
            val llm = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            findViewById<RecyclerView>(R.id.videosView)!!.adapter = adapter
            findViewById<RecyclerView>(R.id.videosView)!!.layoutManager = llm
            if (findViewById<RecyclerView>(R.id.videosView)!!.itemDecorationCount > 0) {
                findViewById<RecyclerView>(R.id.videosView)!!.removeItemDecorationAt(0)
            }
            findViewById<RecyclerView>(R.id.videosView)!!.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    outRect.right = resources.getDimensionPixelOffset(R.dimen.item_anime_grid_space) / 2
                    outRect.left = outRect.right
                }
            })
        }
    }

    private fun showInteractiveAd() {
        // The ad needs all of these: the ad enabled in config, this app's tag listed, both flags
        // on and no ad-free status.
        if (!AppConfig.isInteractiveAdEnabled() || !AppConfig.interactiveAdTags().contains(AppFlags.appTag()) || !AppFlags.isContentEnabled()
            || !AppFlags.isAppEnabled() || AppFlags.isAdFree()) return
        InteractiveAds.getInstance().load(this,
            AppConfig.interactiveAdAppId(), AppConfig.interactiveAdUnitId(),
            object : InteractiveListener {
                // Load failures are ignored, and the ad view simply stays unshown.
                override fun onFailed(code: Int, msg: String) {}
                override fun onLoaded() {
                    // The ad view is shown only after the load reports success.
                    findViewById<InteractiveAdView>(R.id.interactiveAd)
                        .show(true, AppConfig.interactiveAdConfig())
                }
            }
        )
    }

    private fun refreshEpisodes() {
        invalidateOptionsMenu()
        // The episodes adapter is set only by the season callback, so nothing is rebuilt until an
        // episode grid exists.
        if (!anime.isMovie() && findViewById<RecyclerView>(R.id.episodesView)?.adapter != null) {
            updateEpisodesSection()
        }
    }

    private fun setupPosterLayout() {
        // The listener is never removed, so it runs after every layout pass for as long as the
        // view exists.
        findViewById<ImageViewRatio>(R.id.poster).viewTreeObserver.addOnGlobalLayoutListener { measurePoster() }
    }

    private fun setupScrollListener() {
        findViewById<NestedScrollView>(R.id.scrollView)
            .setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY)
            })
    }

    private fun setupRefresh() {
        // The spinner uses the theme's primary color. A pull goes through onRefreshRequested.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!.setColorSchemeColors(ThemeUtils.resolveColor(this, R.attr.colorPrimary))
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!.setOnRefreshListener { onRefreshRequested() }
    }

    private fun setupToolbar() {
        // Starts with an empty title because onScrollChanged shows the title only once the toolbar
        // turns opaque.
        findViewById<Toolbar>(R.id.toolbar)!!.title = ""
        findViewById<Toolbar>(R.id.toolbar)!!.setTitleTextColor(Color.WHITE)
        findViewById<Toolbar>(R.id.toolbar)!!.navigationIcon = ContextCompat.getDrawable(
            this,
            R.drawable.ic_arrow_back_white_24dp
        )
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Shows the up arrow. Its tap arrives as android.R.id.home in onOptionsItemSelected.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun shouldReload(): Boolean {
        // Without a pull-to-refresh, the detail is fetched only for finished titles. Because the
        // video, episode and suggestion loads start only from onAnimeLoaded, none of them run when
        // this returns false.
        return anime.isFinished() || refreshing
    }

    private fun loadAnime() {
        if (shouldReload()) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
            // retry(7) resubscribes after each error up to seven times, so a load makes at most
            // eight attempts before onAnimeLoadError runs.
            val d = loader.loadDetail(anime)
                .retry(7L)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onAnimeLoaded(it) },
                    { onAnimeLoadError(it) }
                )
            // Added to the composite so that onDestroy cancels it.
            disposables.add(d)
        }
    }

    private fun loadEpisodes() {
        // Unlike the detail and suggestion loads, this has no retry. A failure is only logged.
        val d = loader.loadEpisodes(anime)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onEpisodesLoaded(it) },
                { logLoadError(it) }
            )
        disposables.add(d)
    }

    private fun loadSuggestions() {
        // Like the detail load, it makes up to eight attempts before the error is logged.
        val d = loader.loadSuggestions(anime)
            .retry(7L)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onSuggestionsLoaded(it) },
                { logSuggestionsError(it) }
            )
        disposables.add(d)
    }

    private fun loadVideos() {
        // Fetches only when the cache is empty. Otherwise the cached videos are bound again
        // without a request.
        if (videos.isEmpty()) {
            val d = loader.loadVideos(anime)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onVideosLoaded(it) },
                    { logVideosError(it) }
                )
            disposables.add(d)
        } else setupVideos(videos)
    }

    private fun showDeleteHistoryDialog() {
        MaterialDialog(this).show {
            title(R.string.alert_delete_history)
            message(R.string.alert_message_delete_history)
            positiveButton(R.string.delete_history) {
                it.dismiss()
                // Resets the stored play history for this anime through saveHistory, and
                // refreshEpisodes then updates the menu item and the episode list.
                animeDb.saveHistory(anime, "", false)
                refreshEpisodes()
                Toast.makeText(this@DetailAnimeActivity, R.string.delete_history_success, Toast.LENGTH_SHORT).show()
            }
            negativeButton(R.string.cancel) {
                it.dismiss()
            }
        }
    }

    private fun setupCategories() {
        // Hidden when there are no categories or when either app flag is off.
        if (anime.categories().isEmpty() || !AppFlags.isContentEnabled() || !AppFlags.isAppEnabled())
            findViewById<TextView>(R.id.categories).visibility = View.GONE
        else {
            findViewById<TextView>(R.id.categories).visibility = View.VISIBLE
            val categories = StringBuilder()
            anime.categories().forEach {
                // Genres Action and Drama build "Action, Drama, ". trim() turns this into "Action,
                // Drama,", and the substring below removes the final comma.
                categories.append(it.name() + ", ")
            }

            val allCategories = categories.toString().trim()
            val label = getString(R.string.anime_categories)
            // Drops the trailing comma left by the joined names
            val categoriesString = label + " " + allCategories.substring(0, allCategories.length - 1)
            val span = SpannableString(categoriesString)
            anime.categories().forEach {
                val name = it.name()
                // The span goes on the first occurrence of the name anywhere in the string, and
                // the label text is part of that string.
                val start = categoriesString.indexOf(name)
                if (start >= 0) {
                    span.setSpan(CategorySpan(this, it), start, start + name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // Each name is also tinted with its genre's own color value.
                    span.setSpan(ForegroundColorSpan(it.color().value()), start, start + name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            findViewById<TextView>(R.id.categories).text = span
            // Without a LinkMovementMethod, the TextView does not pass taps on to the
            // ClickableSpans.
            findViewById<TextView>(R.id.categories).movementMethod = LinkMovementMethod()
        }
    }

    private fun updateDownloadButton() {
        // Changes the download button only while both flags are on. With no episodes it is hidden,
        // otherwise shown.
        if (AppFlags.isContentEnabled() && AppFlags.isAppEnabled()) {
            findViewById<ImageButton>(R.id.download).visibility = if (anime.episodes().isEmpty()) View.GONE else View.VISIBLE
        }
    }

    private fun bindAnimeInfo() {
        findViewById<TextView>(R.id.titleAnime)!!.text = anime.title()

        updateInfoRows()
        // PosterTarget both fills the poster and sets a blurred copy as the root background.
        ImageLoader.load(findViewById(R.id.poster), anime.poster(), PosterTarget(this, findViewById(R.id.poster)))
        // An empty description leaves the expandable text as it was.
        if (anime.description().isNotEmpty()) {
            findViewById<ExpandableTextView>(R.id.detailExpand)!!.text = anime.description()
        }
        // Movies have no subscription button.
        findViewById<ImageButton>(R.id.notification).visibility = if (anime.isMovie()) View.GONE else View.VISIBLE
        // Hiding the trailer button here keeps the !! in onTrailerClick from being reached with no
        // trailer.
        findViewById<ImageButton>(R.id.trailer).visibility = if (anime.trailer().isNullOrEmpty()
            || !AppFlags.isContentEnabled() || !AppFlags.isAppEnabled()) View.GONE else View.VISIBLE
        setupCategories()
        updateRating()
        // The remaining sections are rebuilt from the current anime, so after a reload each one
        // reflects the new data.
        updateEpisodesSection()
        setupVideos(videos)
        setupSuggestions()
        updatePlayButton()
    }

    private fun updateEpisodesSection() {
        // The whole section is hidden for movies, when either flag is off, or when there are no
        // episodes.
        if (anime.isMovie() || !AppFlags.isContentEnabled() || !AppFlags.isAppEnabled() || anime.episodes().isEmpty()) findViewById<LinearLayout>(R.id.episodesContainer).visibility = View.GONE
        else {
            findViewById<LinearLayout>(R.id.episodesContainer).visibility = View.VISIBLE
            Log2.debug("EPISODE", anime.episodes().toString())
            Log2.debug("SEASON", getSeasonNumbers().toString())
            // Each rebuild moves the selection back to the season of the last played episode, so
            // returning from the player shows that season.
            selectedSeason = findLastPlayedSeason()
            val seasons = getSeasonNumbers()
            val adapter = SeasonsAdapter(seasons, selectedSeason)
            // Picking a season rebuilds the episode grid for that season and replaces its layout
            // manager and spacing decoration.
            adapter.onSeasonSelected = { season ->
                selectedSeason = season
                findViewById<RecyclerView>(R.id.episodesView).adapter =
                    EpisodesAdapter(this, anime.key(), getSeasonEpisodes()) { playEpisode(it) }
                val columnCount = resources.getInteger(R.integer.number_column_episode)
                val gridLayoutManager = MovieGridLayoutManager(this, columnCount)
                findViewById<RecyclerView>(R.id.episodesView).layoutManager = gridLayoutManager
                if (findViewById<RecyclerView>(R.id.episodesView).itemDecorationCount > 0) {
                    // The old spacing decoration is removed first so spacing does not add up
                    // across season changes.
                    findViewById<RecyclerView>(R.id.episodesView).removeItemDecorationAt(0)
                }
                findViewById<RecyclerView>(R.id.episodesView).addItemDecoration(
                    GridSpacingItemDecoration(
                        resources.getInteger(R.integer.number_column_episode),
                        resources.getDimensionPixelOffset(R.dimen.item_episode_space)
                    )
                )
                findViewById<RecyclerView>(R.id.episodesView).setHasFixedSize(false)
            }
            findViewById<RecyclerView>(R.id.seasonsView).adapter = adapter
            findViewById<RecyclerView>(R.id.seasonsView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            // The season strip appears only when there are at least two seasons. A single season
            // [1] hides it.
            findViewById<RecyclerView>(R.id.seasonsView).visibility = if (seasons.size > 1) View.VISIBLE else View.GONE
        }
    }

    private fun loadTopBanner() {
        // Needs the top banner enabled, the app enabled and no ad-free status. Otherwise the view
        // is hidden.
        if (!AppConfig.isTopBannerEnabled() || !AppFlags.isAppEnabled() || AppFlags.isAdFree()) findViewById<XyzBanner>(R.id.banner).visibility = View.GONE else {
            findViewById<XyzBanner>(R.id.banner).setSize(BannerWrapper.BannerSize.LARGE)
            findViewById<XyzBanner>(R.id.banner).setup(AppConfig.bannerConfig())
            findViewById<XyzBanner>(R.id.banner).load()
        }
    }

    private fun loadBottomBanner() {
        // The bottom banner is also skipped for movies.
        if (!AppConfig.isBottomBannerEnabled() || anime.isMovie() || !AppFlags.isAppEnabled() || AppFlags.isAdFree()) findViewById<XyzBanner>(R.id.bannerBottom).visibility = View.GONE else {
            findViewById<XyzBanner>(R.id.bannerBottom).setSize(BannerWrapper.BannerSize.LARGE)
            findViewById<XyzBanner>(R.id.bannerBottom).setup(AppConfig.bannerConfig())
            findViewById<XyzBanner>(R.id.bannerBottom).load()
        }
    }

    private fun loadNativeAds() {
        // Native ads also need content enabled. The view is given the banner config to use when
        // the native ad fails.
        if (!AppConfig.isNativeAdsEnabled() || !AppFlags.isAppEnabled() || !AppFlags.isContentEnabled() || AppFlags.isAdFree()) findViewById<XyzNativeAds>(R.id.nativeAds).visibility = View.GONE else {
            findViewById<XyzNativeAds>(R.id.nativeAds).setTextRemoveAds(getString(R.string.remove_ads))
            findViewById<XyzNativeAds>(R.id.nativeAds).setConfigBannerWhenNativeFail(AppConfig.bannerConfig())
            findViewById<XyzNativeAds>(R.id.nativeAds).load()
        }
    }

    // Shows the poster and uses a blurred copy of it as the screen background
    class PosterTarget(private val activity: DetailAnimeActivity, v: View) : BitmapImageViewTarget(v as ImageViewRatio) {
        /**
         * The superclass puts the bitmap into the poster view first, and then the blurred
         * background is applied.
         */
        override fun setResource(resource: Bitmap?) {
            super.setResource(resource)
            // The bitmap is blurred only when it is not null, and a null result still becomes the
            // root's new background drawable.
            val blurBitmap = if (resource == null) null else BlurUtils.blur(resource, activity)
            activity.findViewById<FrameLayout>(R.id.root).background = BitmapDrawable(
                activity.resources,
                blurBitmap
            )
        }
    }

}
