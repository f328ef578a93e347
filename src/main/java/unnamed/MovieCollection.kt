package unnamed

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** A TMDB collection (e.g. a film series), listed by its [id]. */
@Parcelize
data class MovieCollection(val id: String) : Parcelable
