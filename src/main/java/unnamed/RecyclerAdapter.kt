package unnamed

import androidx.recyclerview.widget.RecyclerView

/** A RecyclerView adapter over a list of [A] that its owner replaces with [setItems]. */
abstract class RecyclerAdapter<A, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    private var shown: List<A> = emptyList()

    /** Replaces the shown items; the caller notifies the change. */
    fun setItems(items: List<A>) {
        shown = items
    }

    fun getItem(position: Int) = shown[position]

    override fun getItemCount() = shown.size
}
