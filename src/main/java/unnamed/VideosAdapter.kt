package unnamed

import xyz.lorvelin.gotv.view.TrailerActivity

/** A title's videos by name; one opens in the trailer screen. */
class VideosAdapter(videos: List<Video>) : TextListAdapter<Video>(videos, { it.name }, { view, position ->
    TrailerActivity.start(view.context, "https://www.youtube.com/watch?v=" + videos[position].key)
})
