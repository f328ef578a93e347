package unnamed

import android.os.Parcelable
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize
import xyz.lorvelin.gotv.model.LinkPlay

/**
 * One episode (a movie has one). [link] (also read as [url]) is what the source resolves into
 * links; it starts as the [id]. [links] holds the links the player found.
 */
@Parcelize
data class Episode(
    val id: String,
    val name: String,
    val season: Int = 0,
    val episode: Int = 0,
    val description: String = "",
    var link: String = id,
    val quality: String? = null
) : Parcelable {

    constructor(id: String, ep: String, url: String, quality: String?) :
            this(id, ep, link = url, quality = quality)

    @IgnoredOnParcel
    var links: List<LinkPlay> = emptyList()

    val url: String get() = link
    val episodeNumber: Int get() = episode

    fun id() = id
    fun season() = season
}
