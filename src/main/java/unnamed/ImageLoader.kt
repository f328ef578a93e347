package unnamed

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.BitmapImageViewTarget
import xyz.lorvelin.gotv.R

/** Loads pictures from the web into views (Glide). */
object ImageLoader {
    fun load(view: ImageView, url: String, target: BitmapImageViewTarget) {
        Glide.with(view).asBitmap().load(url).placeholder(R.drawable.bg_poster).into(target)
    }
}
