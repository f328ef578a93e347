package unnamed

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import xyz.lorvelin.gotv.R

/**
 * Season chips with [selected] marked. The listener is told the selected season as soon as it is
 * set (so the episode grid gets built) and again on each pick.
 */
class SeasonsAdapter(private val seasons: List<Int>, private var selected: Int) :
    RecyclerView.Adapter<SeasonsAdapter.Holder>() {

    var onSeasonSelected: ((Int) -> Unit)? = null
        set(value) {
            field = value
            value?.invoke(selected)
        }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_season, parent, false) as TextView)

    override fun getItemCount() = seasons.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val season = seasons[position]
        holder.text.text = holder.text.context.getString(R.string.season_number, season)
        holder.text.isSelected = season == selected
        holder.text.setOnClickListener {
            selected = season
            notifyDataSetChanged()
            onSeasonSelected?.invoke(season)
        }
    }
}
