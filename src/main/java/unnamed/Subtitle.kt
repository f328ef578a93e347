package unnamed

/** One subtitle cue, shown from [start] to [end] ms. */
data class Subtitle(val start: Int, val end: Int, val text: String)
