package unnamed

import java.util.regex.Pattern

/** Regex look-ups that give a default instead of failing when nothing matches. */
object RegexUtils {
    /** The first match of [regex] in [text], or [default]. */
    fun findMatch(text: String, regex: String, default: String = ""): String {
        val m = Pattern.compile(regex).matcher(text)
        return if (m.find()) m.group() else default
    }

    /** Group [group] of the first match of [regex] in [text], or [default]. */
    fun findGroup(text: String, regex: String, group: Int, default: String = ""): String {
        val m = Pattern.compile(regex).matcher(text)
        return if (m.find()) m.group(group) ?: default else default
    }
}

fun String.findFirst(regex: String) = RegexUtils.findMatch(this, regex)
fun String.findGroup(regex: String, group: Int, default: String = "") =
    RegexUtils.findGroup(this, regex, group, default)
