package unnamed

import java.io.InputStream

object StreamUtils {
    /** Reads the whole stream as UTF-8 and closes it. */
    fun readString(input: InputStream): String = input.use { it.readBytes().toString(Charsets.UTF_8) }
}
