package unnamed

/** Told the list's vertical scroll offset as it scrolls (the host of a list fragment). */
interface ScrollCallback {
    fun onScroll(offset: Int)
}
