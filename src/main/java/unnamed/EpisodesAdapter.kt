/*
 * Each bind reads the episode's progress and the anime's last watched id from AnimeDb, the app's
 * shared helper. Nothing is cached here, so a rebind shows current history. The episode list
 * itself is fixed when the adapter is built.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import xyz.lorvelin.gotv.R

/**
 * Episode cells with their watch progress; the last watched episode of [animeId] is marked. A tap
 * reports the episode's id.
 */
class EpisodesAdapter(
    context: Context,
    private val animeId: String,
    private val episodes: List<Episode>,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<EpisodesAdapter.Holder>() {

    private val db = AnimeDb.getInstance(context)

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.episodeName)
        val progress: ProgressBar = view.findViewById(R.id.episodeProgress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false))

    override fun getItemCount() = episodes.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val episode = episodes[position]
        // Episodes with a number show it; those with 0, such as a movie's, show their name.
        holder.name.text = if (episode.episodeNumber > 0) episode.episodeNumber.toString() else episode.name
        // Saved position as a percent of saved length, e.g. 30000 of 60000 ms gives 50; unsaved
        // gives 0.
        holder.progress.progress = db.getSavedPercent(episode)
        // With no watch history the lookup gives null, so no cell is selected.
        holder.itemView.isSelected = episode.id == db.getLastWatchedEpisodeId(animeId)
        holder.itemView.setOnClickListener { onClick(episode.id) }
    }
}
