/*
 * Plays a YouTube trailer. start passes the link as the link_youtube extra. onCreate puts a
 * YouTube player fragment into R.id.content and initializes it with a key string decoded from
 * Base64. Once the player is ready, it loads the video id taken from the link.
 */
package xyz.lorvelin.gotv.view

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import unnamed.RegexUtils
import xyz.lorvelin.gotv.R

class TrailerActivity : BaseActivity() {

    companion object {

        fun start(context: Context, linkYoutube: String) {
            val intent = Intent(context, TrailerActivity::class.java)
            intent.putExtra("link_youtube", linkYoutube)
            context.startActivity(intent)
        }

    }

    /**
     * Read lazily from the extra on first use; the !! throws if the activity was started without
     * that extra, as can happen when it is not opened through start.
     */
    private val linkTrailer: String by lazy { intent.getStringExtra("link_youtube")!! }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(Color.BLACK)
        setContentView(R.layout.activity_trailer)
        val youTubePlayerFragment = YouTubePlayerSupportFragment()
        youTubePlayerFragment.initialize(String(Base64.decode("QUl6YVN5RGhRVTNrVkhsOFJoaWE5aFhLbUoxVWxlYTlzRDMwRXJj", Base64.DEFAULT), Charsets.UTF_8), object: YouTubePlayer.OnInitializedListener {
            override fun onInitializationSuccess(provider: YouTubePlayer.Provider?, player: YouTubePlayer?, wasRestored: Boolean) {
                // The video id is the first run of at least 9 word characters or hyphens that sits
                // between a non-word character and another non-word character or the end. In
                // watch?v=abcDEF12345, the shorter segments are skipped, so abcDEF12345 is taken.
                player!!.loadVideo(RegexUtils.findGroup(linkTrailer, "\\W([\\w-]{9,})(\\W|\$)", 1, ""))
            }

            override fun onInitializationFailure(provider: YouTubePlayer.Provider?, result: YouTubeInitializationResult?) {

            }

        })
        // commit is asynchronous, so the fragment is attached only after onCreate returns.
        supportFragmentManager.beginTransaction().replace(R.id.content, youTubePlayerFragment).commit()
    }

}
