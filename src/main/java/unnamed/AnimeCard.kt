package unnamed

/** A title card in a category list: its page [url], [title] and a [texture] image for the card. */
data class AnimeCard(val url: String, val title: String, val texture: String)
