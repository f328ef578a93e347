package unnamed

/**
 * Unpacks JavaScript in the packed form `eval(function(p,a,c,k,e,d){...}('payload',radix,count,
 * 'w0|w1|...'.split('|'),0,{}))`: every word of the payload is a number in base radix (digits
 * 0-9, a-z, A-Z) naming an entry of the word list; an empty entry keeps the word. Gives "" when
 * [packed] holds no such script.
 */
class JsUnpacker(private val packed: String) {

    fun unpack(): String {
        val m = PACKED.find(packed) ?: return ""
        val radix = m.groupValues[2].toInt()
        val words = m.groupValues[4].split('|')
        return WORD.replace(unescape(m.groupValues[1])) {
            val index = decode(it.value, radix)
            val word = if (index in words.indices) words[index] else ""
            if (word.isEmpty()) it.value else word
        }
    }

    /** The payload is a quoted JavaScript string: \n is a line break, any other \x is x. */
    private fun unescape(s: String) = ESCAPE.replace(s) { if (it.value[1] == 'n') "\n" else it.value.substring(1) }

    private fun decode(word: String, radix: Int): Int {
        var n = 0
        for (ch in word) {
            val d = DIGITS.indexOf(ch)
            if (d < 0 || d >= radix) return -1
            n = n * radix + d
        }
        return n
    }

    companion object {
        private val PACKED = Regex("""\}\s*\('(.*)',\s*(\d+),\s*(\d+),\s*'(.*?)'\.split\('\|'\)""", RegexOption.DOT_MATCHES_ALL)
        private val WORD = Regex("""\b\w+\b""")
        private val ESCAPE = Regex("""\\.""")
        private const val DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    }
}
