/*
 * Shows an anime's episodes grouped by season, with a horizontal strip of seasons and a grid of
 * episodes for the chosen season. Episode taps are passed to the host Context when it implements
 * EpisodeSelectionListener. showEpisodes runs when the view is created and again on each
 * CHANGED_CURRENT_EPISODE bus event. Each run picks the season of the last watched episode, builds
 * the season adapter and hooks its selection callback so that the episode grid is rebuilt. The
 * anime is read from the arguments set by newInstance in onCreate, before any view work, and the
 * bus registration lasts from onAttach to onDetach.
 */
package xyz.lorvelin.gotv.view.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import unnamed.Anime
import unnamed.AnimeDb
import unnamed.BaseFragment
import unnamed.Episode
import unnamed.EpisodesAdapter
import unnamed.GridSpacingItemDecoration
import unnamed.SeasonsAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import xyz.lorvelin.gotv.R
import xyz.lorvelin.gotv.bus.BusEvent

class ChooseEpisodeFragment : BaseFragment() {

    /**
     * Assigned in onCreate from the "anime" argument, so any access before onCreate throws.
     */
    private lateinit var anime: Anime
    /** The selected season number, matched against Episode.season. Starts at 1 until showEpisodes() overwrites it. */
    private var selectedSeason = 1
    /**
     * Stays null when the host does not implement the interface, and episode taps are then
     * dropped.
     */
    private var listener: EpisodeSelectionListener? = null

    override val layoutId: Int
        get() = R.layout.fragment_choose_episode

    // Season of the last watched episode, or of the first episode when none was watched
    private fun findCurrentSeason(): Int {
        // If the stored id matches an episode in season 3, the result is 3; with no match it falls
        // back to the first episode's season, or 0 when the list is empty.
        val lastEpisodeId =
            AnimeDb.getInstance(requireContext()).getLastWatchedEpisodeId(anime.id)
        for (episode in anime.episodes) {
            if (episode.id == lastEpisodeId) {
                return episode.season
            }
        }
        return anime.episodes.firstOrNull()?.season ?: 0
    }


    private fun getSelectedSeasonEpisodes(): List<Episode> {
        // Empty when no episode belongs to the selected season.
        return anime.episodes.filter { it.season == selectedSeason }
    }

    /**
     * Distinct seasons in order of first appearance, so episodes in seasons 1, 1, 2, 1, 3 give [1,
     * 2, 3].
     */
    private fun getSeasonNumbers(): List<Int> {
        val seasons = mutableListOf<Int>()
        anime.episodes.forEach {
            if (seasons.indexOf(it.season) == -1) {
                seasons.add(it.season)
            }
        }
        return seasons
    }

    private fun showEpisodes() {
        // Reset on every call, so a bus event replaces a season the user picked by hand with the
        // current one.
        selectedSeason = findCurrentSeason()
        val seasons = getSeasonNumbers()
        val adapter = SeasonsAdapter(seasons, selectedSeason)
        // Stores the pick, then replaces the grid's adapter, layout manager and spacing with new
        // ones for that season's episodes.
        adapter.onSeasonSelected = { selected ->
            selectedSeason = selected
            requireView().findViewById<RecyclerView>(R.id.episodesView).apply {
                this.adapter =
                    EpisodesAdapter(
                        requireContext(),
                        anime.id,
                        getSelectedSeasonEpisodes()
                    ) {
                        listener?.onEpisodeSelected(it)
                    }
                layoutManager = GridLayoutManager(
                    this@ChooseEpisodeFragment.context,
                    this@ChooseEpisodeFragment.resources.getInteger(R.integer.number_column_episode_player)
                )
                // Drops the previous spacing before adding a new one; otherwise each selection
                // would stack another decoration and widen the gaps.
                if (itemDecorationCount > 0) {
                    removeItemDecorationAt(0)
                }
                addItemDecoration(
                    GridSpacingItemDecoration(
                        this@ChooseEpisodeFragment.resources.getInteger(
                            R.integer.number_column_episode_player
                        ), this@ChooseEpisodeFragment.resources.getDimensionPixelOffset(R.dimen.item_episode_space_player)
                    )
                )
                setHasFixedSize(false)
            }
        }

        requireView().findViewById<RecyclerView>(R.id.seasonsView).apply {
            this.adapter = adapter
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
            // The strip is hidden when there are zero or one seasons, since there is nothing to
            // choose.
            visibility = if (seasons.size <= 1) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Paired with unregister in onDetach; EventBus rejects registering the same subscriber
        // twice.
        EventBus.getDefault().register(this)
        if (context is EpisodeSelectionListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        anime = requireArguments().getParcelable<Anime>("anime")!!
    }

    override fun onDetach() {
        EventBus.getDefault().unregister(this)
        super.onDetach()
    }

    @Subscribe
    fun onEvent(event: BusEvent) {
        when (event) {
            BusEvent.CHANGED_CURRENT_EPISODE -> showEpisodes()
            else -> Unit
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showEpisodes()
    }

    interface EpisodeSelectionListener {
        /**
         * Receives the id of the tapped episode.
         */
        fun onEpisodeSelected(episodeId: String)
    }

    companion object {
        /**
         * Stores the anime under the "anime" key that onCreate reads back.
         */
        fun newInstance(anime: Anime): Fragment {
            val fragment =
                ChooseEpisodeFragment()
            val bundle = Bundle()
            bundle.putParcelable("anime", anime)
            fragment.arguments = bundle
            return fragment
        }
    }
}
