/*
 * Plays one episode of an Anime at a time in full screen, moving between its episodes and between
 * each episode's candidate stream links. Start-up is a chain: the Intent supplies the Anime and an
 * episode index, startPlayWithAd may wait for an interstitial, startPlayWithCheckRecent may offer
 * the last watched episode, loadCurrentEpisode requests links, onLinksLoaded picks one and
 * playCurrentLink builds an ExoPlayer media source. One PlayerHandler runs three repeating jobs by
 * message code: progress (0), hiding the controls (1) and subtitle refresh (3). Position and
 * history go to AnimeDb on each ready state, on completion and before picture-in-picture.
 */
package xyz.lorvelin.gotv.view

import android.annotation.TargetApi
import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Rational
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.Toast

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.callbacks.onShow
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener
import com.devbrackets.android.exomedia.listener.OnCompletionListener
import com.devbrackets.android.exomedia.listener.OnPreparedListener
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory

import kotlinx.android.synthetic.main.player.*

import java.io.File
import java.lang.ref.WeakReference

import kotlin.math.abs
import kotlin.math.min

import unnamed.AdManager
import unnamed.AdPolicy
import unnamed.Anime
import unnamed.AnimeDb
import unnamed.AppConfig
import unnamed.DeviceUtils
import unnamed.DrawableUtils
import unnamed.Episode
import unnamed.InterstitialAdWrapper
import unnamed.InterstitialAds
import unnamed.LinkRepository
import unnamed.LinksListener
import unnamed.Log2
import unnamed.NetworkUtils
import unnamed.PlayerAnalyticsListener
import unnamed.QualityCache
import unnamed.RxBus
import unnamed.Subtitle
import unnamed.SubtitleFileDownloader
import unnamed.SubtitleParser
import unnamed.ThemeUtils
import unnamed.TimeFormatter
import unnamed.UserAgents
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import xyz.lorvelin.gotv.R
import xyz.lorvelin.gotv.ads.BannerWrapper
import xyz.lorvelin.gotv.bus.BusEvent
import xyz.lorvelin.gotv.model.LinkPlay
import xyz.lorvelin.gotv.utils.ScreenOrientationPlayer
import xyz.lorvelin.gotv.view.fragment.ChooseEpisodeFragment
import xyz.lorvelin.gotv.view.widget.HandleGesturePlayer

/**
 * Player, gesture, episode-drawer and link callbacks all land on this activity, so they share the
 * fields below.
 */
class AnimePlayer: BaseActivity(), OnBufferUpdateListener,
  OnPreparedListener, OnCompletionListener, HandleGesturePlayer.Listener,
  ChooseEpisodeFragment.EpisodeSelectionListener, LinksListener {

  companion object Starter {
    /**
     * Uses the same extra keys that readIntentExtras and onNewIntent read back.
     */
    fun start(context: Context, anime: Anime, episodePosition: Int) {
      val starter = Intent(context, AnimePlayer::class.java).apply {
        putExtra("anime", anime)
        putExtra("position_episode", episodePosition)
      }
      context.startActivity(starter)
    }
  }

  /**
   * Read from the Intent before any view setup and replaced in onNewIntent; setupToolbar,
   * setupDrawer and startPlayWithAd all read it.
   */
  private lateinit var anime: Anime
  /**
   * Assigned only in loadCurrentEpisode and onCompletion; reading it earlier throws, which is why
   * hasLinks checks isInitialized.
   */
  private lateinit var currentEpisode: Episode
  private lateinit var animeDb: AnimeDb

  private lateinit var delayHandler: PlayerHandler
  private lateinit var gesturePlayer: HandleGesturePlayer

  /**
   * Index into currentEpisode.links; reset to 0 per episode and moved by onPlayerError, the
   * quality dialog or onLinksLoaded.
   */
  private var currentSourceIndex = 0
  /**
   * Seek target for the next prepared source; onPrepared applies it only when it lies strictly
   * inside the duration.
   */
  private var resumePositionMs = 0L
  private var episodeIndex = 0
  /**
   * Stays 0 until onPrepared, so updateProgressLoop skips its division until then.
   */
  private var durationMs = 0L

  private var videoWidth = 0
  private var videoHeight = 0

  /**
   * Zoom that fills the screen's uncovered axis; while it is 0 the fullscreen button does nothing.
   */
  private var videoScale = 0F
  private var systemUiFlags = 0

  private var isTablet = false

  /**
   * Delay before message 1 hides the controls; initAutoHideDelay raises it on tablets.
   */
  private var autoHideDelayMs = 10_000L

  /**
   * Created only when PiP is supported, and enterPictureInPicture reads it behind the same check.
   */
  private lateinit var pipParamsBuilder: PictureInPictureParams.Builder

  /**
   * Set by onStop only when it paused a running video, so onStart resumes nothing the user paused.
   */
  private var resumeOnStart = false

  private var linkDisposable = CompositeDisposable()
  private var subtitleDisposable = CompositeDisposable()

  /**
   * Cues for the current link; findSubtitleAt expects them ordered by start time.
   */
  private var subtitles = ArrayList<Subtitle>()

  private val qualityCache = QualityCache()

  private lateinit var interstitialStartPlayer: InterstitialAdWrapper

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStatusBarColor(Color.parseColor("#90000000"))
    setupWindowFlags()
    // The Anime must be read before setupToolbar, setupDrawer and startPlayWithAd use it.
    readIntentExtras()

    // ensure AnimeDb helper ready
    animeDb = AnimeDb.getInstance(this)

    delayHandler = PlayerHandler(WeakReference(this))

    // The synthetic view references used by every setup call below need this layout inflated
    // first.
    setContentView(R.layout.player)

    applyOrientation()
    initAutoHideDelay()
    setupToolbar()
    initEvents()
    setupVideoListeners()
    setupGestures()
    setupListeners()
    setupPictureInPicture()
    setupDrawer()
    setupBanner()
    // Must run before startPlayWithAd, which reads the lateinit wrapper.
    initInterstitial()
    startPlayWithAd()
  }

  private fun setupWindowFlags() {
    // Sticky immersion lets the bars reappear on an edge swipe and hide again by themselves.
    systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    window.decorView.systemUiVisibility = systemUiFlags
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  // controls stay visible longer on TV-like devices
  private fun initAutoHideDelay() {
    isTablet = ThemeUtils.isTablet(this)
    if (isTablet) {
      autoHideDelayMs = 15_000L
    }
  }

  private fun setupGestures() {
    gesturePlayer = HandleGesturePlayer(this, videoView, this)
    videoView.setOnTouchListener { _, event -> onVideoTouch(event) }
  }

  private fun onVideoTouch(event: MotionEvent): Boolean {
    // Every touch is consumed, and lifting the finger hides the brightness/volume readout that the
    // gesture callbacks show.
    if (event.action == MotionEvent.ACTION_UP) {
      infoSwipe.visibility = View.GONE
    }
    // Gestures are forwarded only on API 18 and up.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      gesturePlayer.onTouchEvent(event)
    }
    return true
  }

  private fun startPlayWithAd() {
    Log2.debug("AnimePlayer",anime.episodes.toString())
    // Playback starts either from onAdClosed or directly from this method, never from both
    // branches.
    if(AppConfig.shouldShowInterstitial()) {
      val listener = object : InterstitialAds.Listener {
        override fun onAdLoaded() {
        }

        override fun onAdFailedToLoad() {
        }

        override fun onAdOpened() {
        }

        override fun onAdClosed() {
          Log2.debug(
            "AnimePlayer",
            "onAdClosed"
          )
          startPlayWithCheckRecent()
        }

        override fun onAdLeftApplication() {
        }

        override fun onAdClicked() {
        }
      }
      interstitialStartPlayer.setListener(listener)
      // An ad not yet loaded, or an ad-free user, starts playback at once instead of waiting.
      if (interstitialStartPlayer.isLoaded() && !AdPolicy.isAdFree()) interstitialStartPlayer.show() else {
        startPlayWithCheckRecent()
      }
    } else{
      startPlayWithCheckRecent()
    }
  }

  private fun setupToolbar() {
    toolbar.apply {
      setTitleTextColor(Color.WHITE)
      setSubtitleTextColor(Color.WHITE)
      navigationIcon = DrawableUtils.getDrawable(
        this@AnimePlayer, R.drawable.ic_arrow_back_white_24dp)
      toolbar.title = anime.title
    }
    setSupportActionBar(toolbar)
    // Up navigation is routed to onBackPressed in onOptionsItemSelected.
    supportActionBar!!.setDisplayHomeAsUpEnabled(true)
  }

  private fun setupVideoListeners() {
    videoView.setOnBufferUpdateListener(this)
    videoView.setOnPreparedListener(this)
    videoView.setOnCompletionListener(this)

    videoView.setAnalyticsListener(object : PlayerAnalyticsListener() {

      override fun onRenderedFirstFrame(eventTime: EventTime, surface: Surface?) {
        progress .visibility = View.GONE
      }

      override fun onPlayerStateChanged(eventTime: EventTime, playWhenReady: Boolean,
                                        playbackState: Int) {
        when(playbackState) {
          Player.STATE_BUFFERING -> {
            progress.visibility =
              View.VISIBLE
          }
          Player.STATE_READY -> {
            progress .visibility =
              View.GONE
            // Message 0 starts the one-second progress loop while playing; pausing removes it so
            // the seekbar stops moving.
            if(playWhenReady) {
              play.setImageResource(R.drawable.ic_pause_white_24dp)
              delayHandler.sendEmptyMessage(0)
            } else {
              play.setImageResource(R.drawable.ic_play_arrow_white_24dp)
              delayHandler.removeMessages(0)
            }
            // Every transition into READY, including after seeks and resumes, saves the position
            // and announces the episode change.
            saveProgress()
            RxBus.getInstance().post(BusEvent.CHANGED_CURRENT_EPISODE)
          }
        }
      }

      override fun onVideoSizeChanged(eventTime: EventTime, width: Int, height: Int,
                                      unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        videoWidth = width
        videoHeight = height
        // The size feeds the zoom factor and, through invalidateOptionsMenu, the PiP item, which
        // stays hidden while videoWidth is 0.
        computeFullscreenScale()
        Log2.debug("onVideoSizeChanged", videoScale.toString())
        invalidateOptionsMenu()
      }

      /* Auto switch link error  */
      override fun onPlayerError(eventTime: EventTime, error: ExoPlaybackException) {
        // Tries the next link in list order: with 3 links, errors on index 0 and 1 advance to 1
        // and 2, while an error on index 2 does nothing. The position is carried over only when
        // playback had passed 0.
        val canRetry = currentSourceIndex < currentEpisode.links.size - 1
        if (canRetry) {
          currentSourceIndex++
          if (videoView .currentPosition > 0)
            resumePositionMs = videoView .currentPosition
          playCurrentLink()
          Toast.makeText(this@AnimePlayer, R.string.retry_another_link, Toast.LENGTH_SHORT).show()
        }
      }
    })
  }

  private fun setupListeners() {
    seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
          // Progress is treated as a percentage: durationMs 1_200_000 and progress 25 seek to
          // 300_000 ms.
          val newPosition = durationMs * progress / 100
          videoView .seekTo(newPosition)
        }
      }
      override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Dragging cancels the pending auto-hide; releasing re-arms it for the full delay.
        delayHandler.removeMessages(1)
      }
      override fun onStopTrackingTouch(seekBar: SeekBar) {
        delayHandler.sendEmptyMessageDelayed(1, autoHideDelayMs)
      }
    })

    quality.setOnClickListener { v: View -> showQualityDialog(v) }
    play.setOnClickListener { v: View -> togglePlayPause(v) }
    foward10.setOnClickListener { v: View -> seekForward(v) }
    rewind10.setOnClickListener { v: View -> seekBackward(v) }
    playbackSpeed.setOnClickListener { v: View -> showSpeedDialog(v) }
  }

  private fun showQualityDialog(anchor: View) {
    val qualityDialog = MaterialDialog(this)
    if(currentEpisode.links.isNotEmpty()) {
      val sources: MutableList<String> = ArrayList()
      // Rows are built in link order as "<quality> - <name>", so the selected row is directly a
      // links index.
      currentEpisode.links.forEach { item ->  sources.add("${item.quality} - ${item.name}") }
      qualityDialog.title(R.string.choose_qualities)

      // Applied only after the play button; picking the current row again leaves playback alone,
      // another row restarts at the current position.
      qualityDialog.listItemsSingleChoice(items = sources, initialSelection = currentSourceIndex,
        waitForPositiveButton = true) { d, which, text ->
        Log2.debug("AnimePlayer","$which $text")
        if (which != currentSourceIndex) {
          currentSourceIndex = which
          resumePositionMs = videoView .currentPosition
          playCurrentLink()
        }
      }
      qualityDialog.positiveButton(R.string.play)
      qualityDialog.negativeButton(R.string.cancel)
      // Showing pauses the video and holds the controls; any dismissal, cancel included, resumes
      // playback and re-arms auto-hide.
      qualityDialog.onDismiss {
        videoView.start()
        scheduleControlsHide()
      }
      qualityDialog.onShow {
        videoView.pause()
        delayHandler.removeMessages(1)
      }
    }
    qualityDialog.show()
  }

  private fun togglePlayPause(v: View) {
    if (videoView .isPlaying) videoView .pause() else videoView .start()
  }

  private fun seekForward(v: View) {
    // Clamped to the duration: a forward skip at 1_435_000 of 1_440_000 ms lands on 1_440_000.
    var newPos = videoView .currentPosition + 10_000
    if (newPos > videoView .duration) newPos = videoView .duration
    videoView .seekTo(newPos)
  }

  private fun seekBackward(v: View) {
    var newPos = videoView .currentPosition - 10_000
    // Clamped at 0, so a skip back at 4_000 ms lands on 0.
    if (newPos < 0) newPos = 0
    videoView .seekTo(newPos)
  }

  private fun showSpeedDialog(v: View) {
    showSpeedDialog(
      this, videoView .playbackSpeed
    ) { speed ->
      videoView .setPlaybackSpeed(speed)
      playbackSpeed.text = "${speed}X"
    }
  }

  @TargetApi(26)
  private fun setupPictureInPicture() {
    if(this.isPictureInPictureSupported()) {
      pipParamsBuilder = PictureInPictureParams.Builder()
    }
  }

  private fun setupDrawer() {
    // ensure chooseeps fragment exists inside activity (R.id.navigation)
    try {
      drawer.setInterceptTouchEventChildId(R.id.seasonsView)
      // replace, not add, so the call from onNewIntent swaps in a fragment for the new anime
      // instead of stacking one.
      val fragment: Fragment = ChooseEpisodeFragment.newInstance(anime)
      supportFragmentManager
        .beginTransaction()
        .replace(R.id.navigation, fragment)
        .commit()
      drawer.addDrawerListener(object : DrawerLayout.DrawerListener {
        override fun onDrawerSlide(v: View, slideOffset: Float) {}
        // Controls stay up while the drawer is open and get a fresh hide delay when it closes.
        override fun onDrawerOpened(v: View) {
          delayHandler.removeMessages(1)
        }
        override fun onDrawerClosed(v: View) {
          delayHandler.sendEmptyMessageDelayed(1, autoHideDelayMs)
        }
        override fun onDrawerStateChanged(newState: Int) {}
      })
    }
    catch (e: Exception) {
      // A failure here only leaves the drawer without its fragment; playback setup continues.
      e.printStackTrace()
    }

  }

  private fun setupBanner() {
    // All three conditions must hold; otherwise the banner view is removed from layout entirely.
    if(AppConfig.isBannerEnabled() && AdPolicy.isAdAllowed() && !AdPolicy.isAdFree()) {
      banner.setSize(BannerWrapper.BannerSize.SMALL)
      banner.load(AppConfig.bannerId())
      banner.show()
    } else banner .visibility = View.GONE

  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.player, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when(item.itemId) {
      android.R.id.home -> {
        onBackPressed()
      }
      R.id.episodes -> {
        drawer.openDrawer(GravityCompat.END)
      }
      R.id.pip -> {
        saveProgress()
        enterPictureInPicture()
      }
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
    menu?.findItem(R.id.pip)?.apply {
      // PiP needs the video size for its aspect ratio, so the item stays hidden until a width is
      // reported.
      isVisible = (videoWidth > 0 && isPictureInPictureSupported())
    }
    menu?.findItem(R.id.episodes)?.apply {
      // Movies have no episode list, so the drawer entry is hidden.
      isVisible = !anime.isMovie
    }
    return super.onPrepareOptionsMenu(menu)
  }

  override fun onBackPressed() {
    // Back closes the drawer first, then asks for confirmation while playing; only a paused player
    // exits directly.
    if (drawer.isDrawerOpen(GravityCompat.END)) {
      drawer.closeDrawer(GravityCompat.END)
    } else if (videoView .isPlaying) {
      showExitDialog()
    } else {
      super.onBackPressed()
    }
  }

  private fun showExitDialog() {
    videoView .pause()
    delayHandler.removeMessages(1)
    val dialog = MaterialDialog(this)
    dialog.message(R.string.confirm_exit_play)
    // Not cancelable, so the user must choose exit or resume; resume restarts playback and the
    // hide timer.
    dialog.cancelable(false)
    dialog.positiveButton(R.string.exit) {
      finish()
    }
    dialog.negativeButton(R.string.cancel) {
      videoView .start()
      delayHandler.sendEmptyMessageDelayed(1, autoHideDelayMs)
      dialog.dismiss()
    }
    dialog.show()
  }

  override fun finish() {
    // Every exit through finish reports RESULT_OK to the caller.
    setResult(Activity.RESULT_OK)
    super.finish()
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    // On tablets the first key press with hidden controls only reveals them and is consumed.
    if (isTablet && !isControlsVisible()) {
      showControlsTemporarily()
      return true
    }
    return super.onKeyDown(keyCode, event)
  }

  override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent?): Boolean {
    return super.onKeyMultiple(keyCode, repeatCount, event)
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // With the same anime id and episode index the running playback is kept.
    val newAnime = intent?.getParcelableExtra<Anime>("anime")
    val newEpisodeIndex = intent?.getIntExtra("position_episode", 0)
    // same anime and same episode: keep the current playback
    if (newAnime?.id == anime.id && newEpisodeIndex == episodeIndex) return
    videoView.pause()
    anime = newAnime!!
    episodeIndex = newEpisodeIndex!!
    // Cached quality state and the drawer fragment belong to the old anime, so both are reset
    // before the start chain repeats.
    qualityCache.reset()
    setupDrawer()
    initInterstitial()
    startPlayWithAd()
  }

  override fun onStop() {
    Log2.debug("AnimePlayer", "onStop")
    // Only a running player is paused and flagged.
    if (videoView .isPlaying) {
      resumeOnStart = true
      videoView .pause()
    }
    super.onStop()
  }

  override fun onStart() {
    if (resumeOnStart) {
      videoView .start()
      resumeOnStart = false
    }
    super.onStart()
  }

  override fun onDestroy() {
    // The ad manager is released only under the exit-ad conditions and only once some links were
    // loaded.
    if(AppConfig.shouldShowAdOnExit() && AdPolicy.isAdAllowed() && hasLinks() && !AdPolicy.isAdFree()) {
      AdManager.getInstance(this).callback = null
      AdManager.getInstance(this).release()
    }
    // Fetch and subtitle jobs stop before the player is released, and clearing every handler
    // message ends all three repeating jobs.
    linkDisposable.dispose()
    videoView .release()
    banner.destroy()
    subtitleDisposable.dispose()
    delayHandler.removeCallbacksAndMessages(null)
    super.onDestroy()
  }

  // --------- Player callbacks ----------
  override fun onBufferingUpdate(percent: Int) {
    // Buffer percent shares the 0..100 scale of the playback progress.
    seekbar.secondaryProgress = percent
  }

  override fun onPrepared() {
    // Controls disabled in loadCurrentEpisode return only here; onLinksLoaded reads a disabled
    // play button as "no source prepared yet".
    play.isEnabled = true
    foward10.isEnabled = true
    rewind10.isEnabled = true
    seekbar.isEnabled = true
    playbackSpeed.isEnabled = true
    durationMs = videoView.duration
    total.text = TimeFormatter.format(durationMs)
    hideControls()
    hideSystemUi()
    showPlaybackSpeed()
    // Each new source starts unzoomed.
    resetVideoScale()
    // resume from the saved position if it lies inside the video
    if (resumePositionMs in 1L until durationMs) {
      // With durationMs 1_440_000 a saved 600_000 seeks there, while 0 or 1_440_000 start from the
      // beginning.
      videoView.seekTo(resumePositionMs)
    }
  }

  // --------- HandleGesturePlayer.Listener ----------
  override fun onDelayHidden() {
    time_seek.visibility = View.GONE
  }

  override fun onSingleTap() {
    // Hidden controls sit at a negative toolbar translation, so a tap toggles between showing them
    // with a hide timer and hiding them with the system bars.
    if (toolbar.translationY < 0) {
      showControlsTemporarily()
    } else {
      hideControlsAndSystemUi()
    }
  }

  override fun onSeekGesture(spanSeekMs: Long, distanceSeekMs: Int) {
    time_seek.visibility = View.VISIBLE
    // The signed distance comes first and the span follows in parentheses with any plus sign
    // removed.
    time_seek.text = "${formatTime(distanceSeekMs.toLong())}(${formatTime(spanSeekMs).replace("+","")})"
  }

  private fun formatTime(milliseconds: Long): String {
    // Whole seconds only, sign always shown: -75_400 ms gives "-01 : 15". Minutes never wrap into
    // hours, so 3_700_000 gives "+61 : 40".
    val isNegative = milliseconds < 0
    val total = (abs(milliseconds) / 1000).toInt()
    val seconds = total % 60
    val minute = total / 60

    val secondString = if (seconds < 10) "0$seconds" else "$seconds"
    val minuteString = if (minute < 10) "0$minute" else "$minute"

    return (if (isNegative) "-" else "+") + minuteString + " : " + secondString
  }

  override fun onBrightnessChanged(percent: Int) {
    // The readout appears only where the device supports the change, as a bare number beside the
    // icon.
    if(DeviceUtils.isBrightnessSupported(this)) {
      infoSwipe .visibility = View.VISIBLE
      infoSwipe.setCompoundDrawablesWithIntrinsicBounds(
        DrawableUtils.getDrawable(
          this, R.drawable.ic_brightness_high_white_96dp), null, null, null)
      infoSwipe.text = "$percent"
    }
  }

  override fun onVolumeChanged(percent: Int) {
    if(DeviceUtils.isVolumeSupported(this)) {
      infoSwipe .visibility = View.VISIBLE
      infoSwipe.setCompoundDrawablesWithIntrinsicBounds(
        DrawableUtils.getDrawable(
          this, R.drawable.ic_volume_up_white_96dp), null, null, null)
      infoSwipe.text = "$percent"
    }
  }

  // --------- Episodes & link loading ----------
  // Chuyển tập đã chọn, cần load lại Links
  override fun onEpisodeSelected(episodeId: String) {
    // An unknown id falls back to episode 0, since indexOfEpisode returns 0 when nothing matches.
    episodeIndex = indexOfEpisode(episodeId)
    // clear cache link
    qualityCache.reset()
    loadCurrentEpisode()
    drawer.closeDrawer(GravityCompat.END)
  }

  private fun indexOfEpisode(episodeId: String): Int {
    // The first match wins; the non-local return leaves the function from inside forEachIndexed.
    anime.episodes.forEachIndexed { index, episode ->
      if (episode.id == episodeId) return index
    }
    return 0
  }

  override fun onCompletion() {
    Log2.debug("AnimePlayer","onCompletion")
    saveProgress()
    // With 12 episodes, finishing index 10 loads 11, and finishing index 11 loads nothing, so
    // playback just ends.
    if (episodeIndex < anime.episodes.size - 1) {
      episodeIndex++
      currentEpisode = anime.episodes[episodeIndex]
      loadCurrentEpisode()
    }
  }

  private fun hasLinks(): Boolean {
    // Lets onDestroy ask before any episode was loaded without touching the lateinit field.
    return ::currentEpisode.isInitialized && currentEpisode.links.isNotEmpty()
  }

  private fun filterPlayableLinks(raw: List<LinkPlay>): List<LinkPlay> {
    val out = ArrayList<LinkPlay>()
    for (linkPlay in raw) if (linkPlay.link.isNotEmpty()) out.add(linkPlay)
    return out
  }

  private fun loadCurrentEpisode() {
    Log2.debug("AnimePlayer", "$episodeIndex ${anime.episodes.size}")

    // An index past the end shows the error dialog instead of loading.
    if (episodeIndex < anime.episodes.size) {
      // These stay disabled until onPrepared; onLinksLoaded relies on the disabled play button to
      // know a source still needs picking.
      play.isEnabled = false
      seekbar.isEnabled = false
      rewind10.isEnabled = false
      foward10.isEnabled = false
      playbackSpeed.isEnabled = false
      seekbar.secondaryProgress = 0
      seekbar.progress = 0
      progress .visibility = View.VISIBLE
      videoView .setPlaybackSpeed(1F)
      videoView .pause()
      currentEpisode = anime.episodes[episodeIndex]
      // Source choice restarts at the first link; the saved position read next is applied later in
      // onPrepared.
      currentSourceIndex = 0

      if (!anime.isMovie) {
        if (currentEpisode.season > 0)
          toolbar.subtitle = "S${currentEpisode.season}E${currentEpisode.episodeNumber}"
        else
          toolbar.subtitle = "Ep ${currentEpisode.name}"
      }

      // bắt đầu ở vị trí gì?
      resumePositionMs = animeDb.getSavedPosition(currentEpisode)

      // Links arrive through onLinksLoaded. The returned handle is kept so that a later episode
      // change can cancel a fetch that is still running; the previous one is cancelled here.
      linkDisposable.dispose()
      linkDisposable = LinkRepository.getLinks(this, anime, episodeIndex, this)
    } else {
      showErrorDialog()
    }
  }

  /**
   * Nhận polled results từ LinkRepository
   */
  override fun onLinksLoaded(links: List<LinkPlay>) {
    Log2.debug("AnimePlayer", "${currentEpisode.links.size} ${links.size} $links")
    val existing = currentEpisode.links
    // With existing [A] and a batch [A, B, B2 sharing B's URL, C with an empty URL], C is
    // filtered, A is skipped as listed and B2 as a repeat, so only B is appended.
    val newLinks = filterPlayableLinks(links)
    // không cho trùng
    val distinct = ArrayList<LinkPlay>()
    val seen: MutableSet<String?> = HashSet(existing.map { it.link })
    // The first entry for each link URL wins, and links already listed are not added again.
    // Entries with an empty link were already removed by filterPlayableLinks.
    for (match in newLinks) if (seen.add(match.link)) distinct.add(match)
    // Only the new batch is sorted, lowest quality first, and appended after existing entries, so
    // indexes already in use keep pointing at the same links.
    distinct.sortWith(QualityComparator())
    currentEpisode.links = existing + distinct
    qualityCache.update()
    // bật/tắt nút
    quality.visibility = if(currentEpisode.links.isNotEmpty()) View.VISIBLE else View.GONE

    // Only a batch that arrives while nothing is playing, before the picked source is prepared
    // (play stays disabled until then), picks a source. Later batches, also while the user has
    // paused, just add entries to the quality list.
    if (!videoView .isPlaying && !play.isEnabled) {
      // bắt đầu phát
      if (NetworkUtils.isOnline(this)) {
        // nếu máy mạnh hơn
        if (DeviceUtils.isHighQualityDevice(this))
          // Capable devices take the first link at 720 or above, others the first at 360 or above;
          // offline, no source is started.
          currentSourceIndex = findQualityIndexAbove720()
        else currentSourceIndex = findQualityIndexAbove360()
        playCurrentLink()
      }
    }
  }

  private class QualityComparator : Comparator<LinkPlay> {
    override fun compare(lhs: LinkPlay, rhs: LinkPlay): Int {
      // Negating both values and swapping them gives ascending order: lhs 1080 against rhs 720
      // compares -720 with -1080, positive, so 1080 sorts after 720.
      return compareValues(-rhs.quality, -lhs.quality)
    }
  }

  /**
   * Tìm link >= 720
   */
  private fun findQualityIndexAbove720(): Int {
    // Returns the first match in list order, e.g. [480, 720, 1080] gives 1; with none at 720 or
    // above the current index is kept.
    for (i in currentEpisode.links.indices) {
      val p = currentEpisode.links[i]
      if (p.quality >= 720) {
        // >= 720 p
        return i
      }
    }
    return currentSourceIndex
  }

  /**
   * Tìm link >= 360
   */
  private fun findQualityIndexAbove360(): Int {
    // With none at 360 or above the last link is used, e.g. [144, 240] gives 1; only an empty list
    // keeps the current index.
    for (i in currentEpisode.links.indices) {
      val p = currentEpisode.links[i]
      if (p.quality >= 360) {
        // >= 360 p
        return i
      }
    }
    if(currentEpisode.links.isNotEmpty()) {
      return currentEpisode.links.size - 1
    }
    return currentSourceIndex
  }

  // Play link dựa theo currentSource
  private fun playCurrentLink() {
    // An index past the end of the list does nothing.
    if (currentEpisode.links.size > currentSourceIndex) {
      val linkPlay = currentEpisode.links[currentSourceIndex]
      if (linkPlay.link.isNotEmpty()) {
        // The seek to resumePositionMs happens later in onPrepared, not here.
        videoView .setVideoURI(Uri.parse(linkPlay.link), createMediaSource(linkPlay))
        quality.text = linkPlay.quality.toString()
        videoView .requestFocus()
        videoView .start()
        if (linkPlay.subtitle.isNotEmpty()) {
          // Old cues, jobs and the 100 ms refresh are cleared first, so cues from the previous
          // link never show over this one.
          subtitles.clear()
          subtitleDisposable.dispose()
          subtitleDisposable = CompositeDisposable()
          delayHandler.removeMessages(3)
          subtitle.visibility = View.VISIBLE
          invokeLoadSubtitle(linkPlay)
        } else {
          subtitle.visibility = View.GONE
        }
      } else showErrorDialog()
    }
  }

  // ExoPlayer media source for current link
  // Cho thêm tham số "referer/userAgent" vào đây
  private fun createMediaSource(linkPlay: LinkPlay): MediaSource {
    val dataSourceFactory: DataSource.Factory

    // Local files use DefaultDataSourceFactory; both branches pick one of the two UserAgents calls
    // by whether the link carries a non-empty userAgent.
    if (linkPlay.link.startsWith("file://")) {
      dataSourceFactory = DefaultDataSourceFactory(this,
        if (linkPlay.userAgent.isNotEmpty()) UserAgents.get(false) else UserAgents.get(),
        null)
    } else {
      // HttpDataSourceFactory is abstract; DefaultHttpDataSourceFactory is a concrete implementation
      val httpFactory = DefaultHttpDataSourceFactory(
        if (linkPlay.userAgent.isNotEmpty()) UserAgents.get(false) else UserAgents.get(),
        null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true
      )
      // Referer Cookie Origin
      val props = httpFactory.defaultRequestProperties
      // Each header is set only when the link supplies a value; the true flag passed to the
      // factory allows redirects between http and https.
      if (linkPlay.referer.isNotEmpty()) props.set("Referer", linkPlay.referer)
      if (linkPlay.cookie.isNotEmpty()) props.set("Cookie", linkPlay.cookie)
      if (linkPlay.origin.isNotEmpty()) props.set("Origin", linkPlay.origin)
      if (linkPlay.range.isNotEmpty()) props.set("Range", linkPlay.range)
      dataSourceFactory = httpFactory
    }

    // Type "dash" uses DASH and "mp4" progressive; for other types a URL containing m3u8 anywhere
    // uses HLS, everything else progressive.
    if ("dash" == linkPlay.type) {
      return DashMediaSource.Factory(dataSourceFactory)
        .createMediaSource(Uri.parse(linkPlay.link))
    } else if ("mp4" == linkPlay.type) {
      return ProgressiveMediaSource.Factory(dataSourceFactory)
        .createMediaSource(Uri.parse(linkPlay.link))
    } else {
      if (linkPlay.link.contains("m3u8")) {
        return HlsMediaSource.Factory(dataSourceFactory)
          .createMediaSource(Uri.parse(linkPlay.link))
      }
      return ProgressiveMediaSource.Factory(dataSourceFactory)
        .createMediaSource(Uri.parse(linkPlay.link))
    }
  }

  private fun showErrorDialog() {
    // A failure while showing the dialog is logged rather than thrown.
    try {
      val dialog = MaterialDialog(this)
      dialog.title(R.string.title_dialog_error_play)
      dialog.message(R.string.warning_error_play)
      dialog.positiveButton(R.string.ok)
      dialog.show()
    } catch (e: Exception) {
      Log2.error(e)
    }
  }

  private fun updateProgressLoop() {
    // At 300_000 of 1_200_000 ms the seekbar shows 25. The loop reschedules itself every second
    // until message 0 is removed.
    if (durationMs > 0) {
      val currentMs = videoView .currentPosition
      current.text = TimeFormatter.format(currentMs)
      seekbar.progress = ((currentMs * 100) / durationMs).toInt()
    }
    delayHandler.sendEmptyMessageDelayed(0, 1000)
  }

  // --------- Subtitles ----------
  private fun invokeLoadSubtitle(linkPlay: LinkPlay) {
    // Downloads on the io scheduler and delivers on the main thread; the disposable lets a link
    // change cancel it.
    subtitleDisposable.add(
      Observable
        .create(SubtitleFileDownloader(this, linkPlay.subtitle, linkPlay.referer))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
          { file -> onSubtitleFileLoaded(linkPlay, file) },
          { e -> logSubtitleError(e) }))
  }

  private fun logSubtitleError(e: Throwable) {
    Log2.error(Exception(e))
  }

  private fun onSubtitleFileLoaded(linkPlay: LinkPlay, file: File) {
    // Parsed as XML only when subtitleExtension is exactly "xml".
    invokeParseSubtitle(file, linkPlay.subtitleExtension == "xml")
  }

  private fun invokeParseSubtitle(file: File, xml: Boolean) {
    subtitleDisposable.add(
      Observable
        .create(SubtitleParser(file, xml))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
          { subtitleList -> applySubtitles(subtitleList) },
          { e -> logSubtitleLoadError(e) }))
  }

  private fun logSubtitleLoadError(e: Throwable) {
    Log2.error(Exception(e))
  }

  private fun applySubtitles(parsed: List<Subtitle>) {
    // Replaces rather than appends, then starts the refresh loop.
    subtitles.clear()
    subtitles.addAll(parsed)
    refreshSubtitle()
  }

  // polls the subtitle for the current position every 100 ms
  private fun refreshSubtitle() {
    // While paused the loop keeps rescheduling but skips the lookup, so cues resume with playback.
    if (videoView .isPlaying) {
      showSubtitle(findSubtitleAt(videoView .currentPosition.toInt()))
    }
    delayHandler.sendEmptyMessageDelayed(3, 100)
  }

  private fun showSubtitle(s: Subtitle?) {
    if (s == null) {
      subtitle .text = ""
    } else {
      subtitle.text = s.text
    }

  }

  private fun findSubtitleAt(currentMs: Int): Subtitle? {
    // Stops at the first cue starting after the position, relying on start order: with cues
    // 1000–2000 and 3000–4000 ms, 2500 ends at the second and returns null. Both bounds are
    // inclusive.
    for (s in subtitles) {
      if (currentMs >= s.start && currentMs <= s.end) return s
      if (currentMs < s.start) break
    }
    return null
  }

  override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean,
                                             newConfig: Configuration) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    // Entering PiP hides the controls; leaving shows them and re-arms the hide timer.
    if (isInPictureInPictureMode) hideControls() else {
      showControls()
      delayHandler.sendEmptyMessageDelayed(1, autoHideDelayMs)
    }
  }

  // API26 check and PiP
  private fun isPictureInPictureSupported(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
  }

  private fun enterPictureInPicture() {
    if(this.isPictureInPictureSupported()) {
      if (videoView == null) return
      hideControls()
      try {
        // The video's own ratio is tried first; if building or entering PiP throws, 16:9 is used
        // instead.
        val aspect = Rational(videoWidth, videoHeight)
        pipParamsBuilder.setAspectRatio(aspect)
        enterPictureInPictureMode(pipParamsBuilder.build())
      } catch (e: Exception) {
        e.printStackTrace()
        val aspect = Rational(16, 9)
        pipParamsBuilder.setAspectRatio(aspect)
        enterPictureInPictureMode(pipParamsBuilder.build())
      }
    }
  }

  private fun computeFullscreenScale() {
    // The fit scale is the smaller axis ratio, and the zoom stretches the side that stops short of
    // the screen. On 1920x1080, a 1920x800 video fits at 1.0 and gets videoScale 1080/800 = 1.35;
    // a 1080x1080 video gets 1920/1080 ≈ 1.78.
    val scaleX = ThemeUtils.screenWidth(this)
      .toFloat() / videoWidth
    val scaleY = ThemeUtils.screenHeight(this)
      .toFloat() / videoHeight
    val scale = min(scaleX, scaleY)
    val scaledVideoWidth = videoWidth * scale
    val scaledVideoHeight = videoHeight * scale
    videoScale = if (scaledVideoWidth < ThemeUtils.screenWidth(this)) {
      ThemeUtils.screenWidth(this) / scaledVideoWidth
    } else {
      ThemeUtils.screenHeight(this) / scaledVideoHeight
    }
  }

  override fun onResume() {
    super.onResume()
  }

  // ============== UI Controls ==============

  private fun showControlsTemporarily() {
    setImmersiveUi()
    showControls()
    scheduleControlsHide()
  }

  private fun setImmersiveUi() {
    systemUiFlags = window.decorView.systemUiVisibility
    // These XORs toggle against the current decor state: after hideSystemUi set these bits they
    // are cleared, showing the bars, while sticky immersion is forced on either way.
    systemUiFlags = systemUiFlags xor View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    systemUiFlags = systemUiFlags xor View.SYSTEM_UI_FLAG_FULLSCREEN
    systemUiFlags = systemUiFlags xor View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    systemUiFlags = systemUiFlags or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    window.decorView.systemUiVisibility = systemUiFlags
  }

  private fun scheduleControlsHide() {
    // Message 1 hides both the controls and the system bars.
    delayHandler.sendEmptyMessageDelayed(1, autoHideDelayMs)
  }

  private fun showControls() {
    // Cancels an earlier hide so it cannot fire right after showing; callers re-arm it.
    delayHandler.removeMessages(1)
    toolbar.animate().translationY(0F).start()
    bottom.animate().translationY(0F).start()
    banner.animate().translationY(0F).start()
  }

  private fun isControlsVisible(): Boolean {
    // Reads the current translation, so controls partway through their hide animation already
    // count as hidden.
    return toolbar.translationY >= 0
  }

  private fun hideControlsAndSystemUi() {
    hideSystemUi()
    hideControls()
  }

  private fun hideSystemUi() {
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
  }

  private fun hideControls() {
    // Toolbar and banner slide up and the bottom bar slides down by their own heights, the banner
    // also by its top margin; the drawer closes too.
    toolbar.animate().translationY(-toolbar.height * 1F).start()
    bottom.animate().translationY(bottom.height * 1F).start()
    banner.animate().translationY(-(resources.getDimensionPixelOffset(R.dimen.margin_top_banner_player) * 1F +
            resources.getDimensionPixelOffset(R.dimen.banner_height))).start()
    drawer.closeDrawer(GravityCompat.END)
  }

  /**
   * Holds the activity weakly so queued messages do not keep it alive; it is created in onCreate,
   * so messages run on the main thread.
   */
  private class PlayerHandler(private val reference: WeakReference<AnimePlayer>) : Handler() {
    override fun handleMessage(msg: Message) {
      when (msg.what) {
        0 -> {
          if (reference .get() != null) reference .get()!!.updateProgressLoop()
        }
        1 -> {
          if (reference .get() != null) {
            reference .get()!!.hideSystemUi()
            reference .get()!!.hideControls()
          }
        }
        3 -> {
          if (reference .get() != null) reference .get()!!
            .refreshSubtitle()
        }
      }
    }
  }

  fun onClickChangeOrientation(view: View) {
    // Landscape flips to portrait and anything else to landscape; applyOrientation then sets the
    // icon to the orientation the next tap would switch to.
    var newOrientation: ScreenOrientationPlayer = ScreenOrientationPlayer.LANDSCAPE
    if (DeviceUtils.getOrientation(this) == ScreenOrientationPlayer.LANDSCAPE) {
      newOrientation = ScreenOrientationPlayer.PORTRAIT
      screenOrientation.setImageResource(R.drawable.ic_screen_lock_portrait_white_24dp)
    } else {
      screenOrientation.setImageResource(R.drawable.ic_screen_lock_landscape_white_24dp)
    }
    DeviceUtils.setOrientation(this, newOrientation)
    applyOrientation()
    // Screen dimensions change with orientation, so the zoom factor is recomputed and any active
    // zoom undone.
    computeFullscreenScale()
    resetVideoScale()
  }

  private fun resetVideoScale() {
    videoView.animate().scaleX(1F).scaleY(1F).start()
    fullscreen.setImageResource(R.drawable.ic_baseline_fullscreen_24)
  }

  fun onClickFullScreen(view: View) {
    // Toggles between the computed zoom and 1.
    if (videoScale > 0F) {
      if (videoView .scaleX > 1F) {
        // reset to original
        resetVideoScale()
      } else {
        videoView .animate().scaleX(videoScale).scaleY(videoScale).start()
        fullscreen
          .setImageResource(R.drawable.ic_baseline_fullscreen_exit_24)
      }
    }
  }

  private fun applyOrientation() {
    val orientation: ScreenOrientationPlayer? = DeviceUtils.getOrientation(this)
    if (orientation == ScreenOrientationPlayer.LANDSCAPE) {
      // Landscape also pads the drawer container on the right by the navigation bar height; both
      // cases pad the top for the status bar.
      this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
      navigation.setPadding(0, ThemeUtils.statusBarHeight(this),
        ThemeUtils.navigationBarHeight(this), 0)
    } else {
      this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      navigation.setPadding(0, ThemeUtils.statusBarHeight(this),
        0, 0)
    }
    screenOrientation.setImageResource(
      if (orientation == ScreenOrientationPlayer.LANDSCAPE) R.drawable.ic_screen_lock_portrait_white_24dp else R.drawable.ic_screen_lock_landscape_white_24dp)
  }

  private fun readIntentExtras() {
    intent.extras?.apply {
      // The class loader is set before reading the Parcelable so Anime can be rebuilt; an Intent
      // without the anime extra throws here.
      classLoader = AnimePlayer::class.java.classLoader
      anime = getParcelable("anime")!!
      episodeIndex = getInt("position_episode", 0)
    }
  }

  private fun startPlayWithCheckRecent() {
    // load tiêu đề phim
    toolbar.title = anime.title
    videoView .pause()
    // The user is asked only when this anime has history and its last watched episode differs from
    // the requested one; every other path loads the requested episode.
    if (animeDb.hasWatchHistory(anime.id)) {
      val lastEpisodeId = animeDb.getLastWatchedEpisodeId(anime.id)
      var lastIndex = 0
      var i = 0
      // Later matches overwrite earlier ones, and an id matching nothing leaves index 0.
      for (episode in anime.episodes) {
        if (episode.id == lastEpisodeId) lastIndex = i
        i++
      }
      if (lastIndex != episodeIndex) {
        val dialog = MaterialDialog(this)
        // Lấy epis xem gần nhất
        val episode = anime.episodes[lastIndex]
        // The prompt names the episode as S<season>E<number>, e.g. S1E5.
        val msg = getString(R.string.ask_continue_play_last_eps)
          .replace("{last_eps}","S${episode.season}E${episode.episodeNumber}")
        dialog.message(text = msg)
        // Not cancelable, so one of the two buttons always loads an episode.
        dialog.cancelable(false)
        dialog.positiveButton(R.string.play_continue) {
          // Continue switches to the last watched episode; the other button keeps the requested
          // one.
          episodeIndex = lastIndex
          loadCurrentEpisode()
          dialog.dismiss()
        }
        dialog.negativeButton(R.string.play_over) {
          loadCurrentEpisode()
          dialog.dismiss()
        }
        dialog.show()
      } else {
        loadCurrentEpisode()
      }
    } else {
      loadCurrentEpisode()
    }
  }

  // --------- saveProgress ----------
  private fun saveProgress() {
    // Needs a loaded currentEpisode. Position and duration are read from the player at call time.
    val animeCopy = anime.copy()
    animeDb.saveHistory(animeCopy, currentEpisode.id, true)
    animeDb.saveProgress(
      anime,
      currentEpisode,
      videoView .currentPosition,
      videoView .duration
    )
    RxBus.getInstance().post(BusEvent.UPDATE_PROGRESS_PLAY_EPISODES)
  }

  private fun initInterstitial() {
    interstitialStartPlayer = InterstitialAdWrapper(this)
    interstitialStartPlayer.setAdUnit(AppConfig.interstitialId())
    // Loading starts immediately; startPlayWithAd shows the ad only if loading has already
    // finished.
    interstitialStartPlayer.load()
    Log2.debug("AnimePlayer","initRewardedAdStartPlayer ${AppConfig.interstitialId()}")
  }

  private fun showPlaybackSpeed() {
    playbackSpeed.text = "${videoView .playbackSpeed}X"
  }

  private fun initEvents() {
  }

}
