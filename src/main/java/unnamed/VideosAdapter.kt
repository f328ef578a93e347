package unnamed

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import xyz.lorvelin.gotv.R
import xyz.lorvelin.gotv.view.TrailerActivity

/** A title's videos by name; one opens in the trailer screen. */
class VideosAdapter(private val videos: List<VideoItem>) : RecyclerView.Adapter<VideosAdapter.Holder>() {

    class Holder(val name: TextView) : RecyclerView.ViewHolder(name)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_text, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val video = videos[position]
        holder.name.text = video.name
        holder.name.setOnClickListener {
            TrailerActivity.start(it.context, "https://www.youtube.com/watch?v=" + video.key)
        }
    }

    override fun getItemCount() = videos.size
}
