// Stand-in for ExoMedia 4's VideoView (com.devbrackets.android:exomedia, not served here): a view that
// plays the media source the app built with a real ExoPlayer and reports prepared, buffering,
// completion and ExoPlayer's analytics events.
package com.devbrackets.android.exomedia.ui.widget

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.SurfaceView
import android.widget.FrameLayout
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener
import com.devbrackets.android.exomedia.listener.OnCompletionListener
import com.devbrackets.android.exomedia.listener.OnPreparedListener
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.MediaSource

class VideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val player = SimpleExoPlayer.Builder(context).build()
    private val handler = Handler(Looper.getMainLooper())
    private var preparedListener: OnPreparedListener? = null
    private var completionListener: OnCompletionListener? = null
    private var bufferListener: OnBufferUpdateListener? = null
    private var analyticsListener: AnalyticsListener? = null
    private var prepared = false

    private val bufferTick = object : Runnable {
        override fun run() {
            bufferListener?.onBufferingUpdate(player.bufferedPercentage)
            handler.postDelayed(this, 1000)
        }
    }

    init {
        val surface = SurfaceView(context)
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        player.setVideoSurfaceView(surface)
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY && !prepared) {
                    prepared = true
                    preparedListener?.onPrepared()
                } else if (state == Player.STATE_ENDED) {
                    player.playWhenReady = false
                    completionListener?.onCompletion()
                }
            }
        })
    }

    val currentPosition: Long get() = player.currentPosition
    val duration: Long get() = if (player.duration == C.TIME_UNSET) 0 else player.duration
    /** As ExoMedia: playback is wanted, whether or not it is buffering. */
    val isPlaying: Boolean get() = player.playWhenReady
    val playbackSpeed: Float get() = player.playbackParameters.speed

    fun setOnPreparedListener(l: OnPreparedListener?) { preparedListener = l }
    fun setOnCompletionListener(l: OnCompletionListener?) { completionListener = l }
    fun setOnBufferUpdateListener(l: OnBufferUpdateListener?) { bufferListener = l }

    fun setAnalyticsListener(l: AnalyticsListener?) {
        analyticsListener?.let { player.removeAnalyticsListener(it) }
        analyticsListener = l
        l?.let { player.addAnalyticsListener(it) }
    }

    fun setVideoURI(uri: Uri?, mediaSource: MediaSource) {
        prepared = false
        player.setMediaSource(mediaSource)
        player.prepare()
        handler.removeCallbacks(bufferTick)
        handler.post(bufferTick)
    }

    fun start() { player.playWhenReady = true }
    fun pause() { player.playWhenReady = false }
    fun seekTo(ms: Long) = player.seekTo(ms)
    fun setPlaybackSpeed(speed: Float): Boolean {
        player.setPlaybackParameters(PlaybackParameters(speed))
        return true
    }

    fun release() {
        handler.removeCallbacks(bufferTick)
        player.release()
    }
}
