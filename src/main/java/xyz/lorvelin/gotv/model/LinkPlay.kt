package xyz.lorvelin.gotv.model

/**
 * One playable (or embed) address of an episode. Callers name the label `host` or `sourceName`
 * (read as [name]), the height `height` or pass it third (read as [quality]), the embed flag
 * `isEmbed` or `iframed`, the POST body `postData` (read as [body]) and the subtitle file
 * `trackSubtitles` (read as [subtitle]).
 */
class LinkPlay(
    val url: String,
    host: String = "",
    height: Int = 0,
    val referer: String = "",
    trackSubtitles: String = "",
    val range: String = "",
    sourceName: String = host,
    isEmbed: Boolean = false,
    iframed: Boolean = isEmbed,
    val method: String = "get",
    postData: String = "",
    val userAgent: String = "",
    val cookie: String = "",
    val origin: String = "",
    val type: String = ""
) {
    val link: String get() = url
    val name: String = sourceName
    val quality: Int = height
    val isEmbed: Boolean = iframed
    val body: String = postData
    val subtitle: String = trackSubtitles

    /** The subtitle file's extension, e.g. "vtt" or "xml"; empty without a subtitle. */
    val subtitleExtension: String
        get() = subtitle.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")

    override fun toString() = "LinkPlay($quality, $name, $url)"
}
