package unnamed

import xyz.lorvelin.gotv.model.LinkPlay

/** Receives, on the main thread, the playable links an extractor found on an embed page. */
fun interface UpstreamCallback {
    fun onLinksReceived(links: List<LinkPlay>)
}
