package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import xyz.lorvelin.gotv.R

/** A list of [items], each shown by its [label] in one line of text; a click hands its position to [onClick]. */
open class TextListAdapter<T>(
    private val items: List<T>,
    private val label: (T) -> String,
    private val onClick: (View, Int) -> Unit
) : RecyclerView.Adapter<TextListAdapter.Holder>() {

    class Holder(val name: TextView) : RecyclerView.ViewHolder(name)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_text, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.name.text = label(items[position])
        holder.name.setOnClickListener { onClick(it, holder.adapterPosition) }
    }

    override fun getItemCount() = items.size
}
