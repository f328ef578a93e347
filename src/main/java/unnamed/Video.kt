package unnamed

/** A YouTube video of a title; [key] is its YouTube id. */
data class Video(val key: String, val name: String)
