/*
 * When subscribed, reads the whole file, turns CRLF line ends into LF, parses the cues in the
 * chosen format, and emits them once, sorted by start, before completing.
 */
package unnamed

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import org.jsoup.Jsoup
import org.jsoup.parser.Parser
import java.io.File

/**
 * Reads a subtitle file into cues sorted by start: SRT ("00:00:01,000 --> 00:00:02,500" blocks), or
 * with [xml] the timed-text form (`<p begin="00:00:01.000" end="00:00:02.500">text</p>`).
 */
class SubtitleParser(private val file: File, private val xml: Boolean) : ObservableOnSubscribe<List<Subtitle>> {

    override fun subscribe(emitter: ObservableEmitter<List<Subtitle>>) {
        val text = file.readText().replace("\r\n", "\n")
        val cues = if (xml) parseXml(text) else parseSrt(text)
        emitter.onNext(cues.sortedBy { it.start })
        emitter.onComplete()
    }

    /**
     * Blocks split on blank lines, even ones holding spaces; a block with no --> line is dropped,
     * and the lines before the timing, such as the cue number, are skipped.
     */
    private fun parseSrt(text: String): List<Subtitle> = text.split(Regex("\n\\s*\n")).mapNotNull { block ->
        val lines = block.trim().lines()
        val timing = lines.indexOfFirst { "-->" in it }
        if (timing < 0) return@mapNotNull null
        // A malformed time throws NumberFormatException, which fails the whole parse.
        val (start, end) = lines[timing].split("-->").map { toMs(it) }
        Subtitle(start, end, lines.drop(timing + 1).joinToString("\n"))
    }

    private fun parseXml(text: String): List<Subtitle> =
        Jsoup.parse(text, "", Parser.xmlParser()).select("p[begin]").map {
            // br tags become line breaks; other markup stays in the text.
            Subtitle(toMs(it.attr("begin")), toMs(it.attr("end")), it.html().replace(Regex("<br\\s*/?>"), "\n"))
        }

    /** "01:02:03,450" or "01:02:03.450" to ms. */
    private fun toMs(time: String): Int {
        val parts = time.trim().split(':', ',', '.')
        val (h, m, s) = parts.take(3).map { it.toInt() }
        // The fraction is padded or cut to three digits, so "5" gives 500 and "4501" gives 450;
        // 01:02:03,450 gives (62*60+3)*1000+450 = 3723450.
        val ms = parts.getOrNull(3)?.padEnd(3, '0')?.take(3)?.toInt() ?: 0
        return ((h * 60 + m) * 60 + s) * 1000 + ms
    }
}
