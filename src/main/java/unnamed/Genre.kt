package unnamed

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import xyz.lorvelin.gotv.model.AnimeSource

/** A genre of a source. On scraped sites the id is the genre page's url. */
@Parcelize
data class Genre(
    val id: String,
    val name: String,
    val image: String = "",
    val source: AnimeSource = AnimeSource.THEMOVIEDB
) : Parcelable {

    val url: String get() = id

    fun name() = name

    /** The colour the genre's name is drawn in, picked from a few by its name. */
    fun color() = TextColor(PALETTE[Math.floorMod(name.hashCode(), PALETTE.size)])

    class TextColor(private val argb: Int) {
        fun value() = argb
    }

    companion object {
        private val PALETTE = intArrayOf(
            0xFF1E88E5.toInt(), 0xFF43A047.toInt(), 0xFFE53935.toInt(), 0xFF8E24AA.toInt(), 0xFFF4511E.toInt()
        )
    }
}
