package unnamed

import android.content.Context
import android.graphics.Bitmap

/** A soft blurred copy of a picture, for backgrounds. */
object BlurUtils {
    private const val SCALE = 8

    fun blur(bitmap: Bitmap, context: Context): Bitmap {
        // Shrinking and filtering back up averages each block of SCALE x SCALE pixels.
        val small = Bitmap.createScaledBitmap(
            bitmap, maxOf(1, bitmap.width / SCALE), maxOf(1, bitmap.height / SCALE), true
        )
        return Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
    }
}
