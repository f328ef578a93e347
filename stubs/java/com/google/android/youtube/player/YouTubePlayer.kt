// Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar, not served here): the
// player, its initialisation result and the support fragment, as an androidx Fragment that shows
// the id of the video it is asked to load instead of playing it.
package com.google.android.youtube.player

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

interface YouTubePlayer {
    fun loadVideo(videoId: String)

    interface Provider

    interface OnInitializedListener {
        fun onInitializationSuccess(provider: Provider?, player: YouTubePlayer?, wasRestored: Boolean)
        fun onInitializationFailure(provider: Provider?, result: YouTubeInitializationResult?)
    }
}

enum class YouTubeInitializationResult { SUCCESS }

class YouTubePlayerSupportFragment : Fragment(), YouTubePlayer.Provider, YouTubePlayer {
    private var listener: YouTubePlayer.OnInitializedListener? = null
    private var videoIdLabel: TextView? = null

    /** The id of the video last loaded. */
    var videoId: String? = null
        private set

    fun initialize(developerKey: String, listener: YouTubePlayer.OnInitializedListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).also { videoIdLabel = it; it.text = videoId }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        listener?.onInitializationSuccess(this, this, savedInstanceState != null)
    }

    override fun loadVideo(videoId: String) {
        this.videoId = videoId
        videoIdLabel?.text = videoId
    }
}
