package unnamed

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.target.BitmapImageViewTarget
import xyz.lorvelin.gotv.R
import xyz.lorvelin.gotv.view.DetailAnimeActivity
import xyz.lorvelin.gotv.view.widget.ImageViewRatio

/**
 * Posters with their titles, in a grid or a row (a title's suggestions); a title opens its
 * detail screen.
 */
class SuggestionAdapter(private val context: Context, items: List<Anime>) :
    RecyclerAdapter<Anime, SuggestionAdapter.Holder>() {

    init {
        setItems(items)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageViewRatio = view.findViewById(R.id.poster)
        val title: TextView = view.findViewById(R.id.title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_anime, parent, false)
        // In a row each poster gets a fixed width; in a grid it fills its column.
        if ((parent as RecyclerView).layoutManager !is GridLayoutManager)
            view.layoutParams.width = context.resources.getDimensionPixelSize(R.dimen.item_suggestion_width)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val anime = getItem(position)
        holder.title.text = anime.title()
        ImageLoader.load(holder.poster, anime.poster(), BitmapImageViewTarget(holder.poster))
        holder.itemView.setOnClickListener {
            DetailAnimeActivity.launch(context as Activity, anime, holder.poster)
        }
    }
}
