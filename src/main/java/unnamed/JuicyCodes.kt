/*
 * Turns a page whose script calls Run("...") with a base64 packed payload into LinkPlay entries.
 * parseLinks extracts the payload, base64-decodes it, unpacks it with JsUnpacker, rewrites the
 * playlist's unquoted keys into JSON, and takes a subtitle track from the same unpacked text via
 * findIndonesianTrackUrl. unpackData does only the first three steps.
 */
package unnamed

import android.util.Base64
import org.json.JSONArray
import org.json.JSONException
import xyz.lorvelin.gotv.model.LinkPlay
import java.util.Locale
import java.util.regex.Pattern

object JuicyCodes {
    /** Returns the base64 payload passed to Run("..."), with the string concatenations removed. */
    fun extractPackedScript(data: String): String {
        val pattern = Pattern.compile("(Run\\(\")([^;\\)]+)(\"\\))")
        val matcher = pattern.matcher(data)
        if (matcher.find())
            // Group 2 stops at the first ';' or ')'. The replace drops each "+" joint so that
            // split literals form one base64 string. When nothing matches, the result is empty.
            return matcher.group(2)!!.replace("\\\"\\+\\\"".toRegex(), "")
        return ""
    }

    fun findIndonesianTrackUrl(data: String): String {
        try {
            // An empty default makes JSONArray throw, so missing tracks end in the catch and give
            // an empty result.
            val regexPlaylist = RegexUtils.findGroup(data, "tracks:(\\[[^\\]]+\\])", 1, "")
            val jsonArray = JSONArray(regexPlaylist)
            val jsonArrayLength = jsonArray.length()

            if(jsonArrayLength > 0) {
                var i = 0
                while (i < jsonArrayLength) {
                    val obj = jsonArray.getJSONObject(i)
                    val trackSrc = obj.getString("file")
                    val fileName = obj.getString("label").lowercase(Locale.ROOT)
                    // The label is lowercased but the file URL is not.
                    if (fileName.contains("indo") or trackSrc.contains("indo"))
                        return trackSrc
                    i++
                }
            }
        } catch (ex: Exception) {
            Log2.error(ex)
        }
        return ""
    }

    fun unpackData(data: String): String {
        val packedScript = extractPackedScript(data)
        Log2.debug("JuicyCodes", packedScript)
        val decodedBytes = Base64.decode(packedScript, Base64.DEFAULT)
        return JsUnpacker(decodedBytes.toString(Charsets.UTF_8)).unpack()
    }

    /**
     * Throws JSONException when an entry lacks file or label, or when the rewritten text is not a
     * JSON array.
     */
    @Throws(JSONException::class)
    fun parseLinks(link: String, label: String, body: String): List<LinkPlay> {
        val packedScript = extractPackedScript(body)
        Log2.debug("JuicyCodes", packedScript)
        val decodedBytes = Base64.decode(packedScript, Base64.DEFAULT)
        val unpackedData = JsUnpacker(decodedBytes.toString(Charsets.UTF_8)).unpack()
        if (unpackedData.isNotEmpty()) {
            // The greedy match spans from the first '[' to the last ']'. Quoting the keys turns
            // {file:"a.mp4",label:"720p"} into valid JSON.
            val regexPlaylist = RegexUtils.findMatch(unpackedData, "\\[.+\\]")
                .replace("file:", "\"file\":")
                .replace("type:", "\"type\":")
                .replace("label:", "\"label\":")
            val jsonArray = JSONArray(regexPlaylist)
            val linkList = ArrayList<LinkPlay>()
            val trackSubtitles = findIndonesianTrackUrl(unpackedData)
            val jsonArrayLength = jsonArray.length()

            if(jsonArrayLength > 0) {
                var i = 0
                while (i < jsonArrayLength) {
                    val obj = jsonArray.getJSONObject(i)
                    val videoSrc = obj.getString("file")
                    val videoQuality = obj.getString("label")
                    // A label of "720p" gives 720, with "480" passed as the default.
                    val videoQualityInt = RegexUtils.findMatch(videoQuality, "\\d+", "480").toInt()
                    if (!videoSrc.contains("no-video"))
                        linkList.add(
                            LinkPlay(
                            videoSrc, label, videoQualityInt,
                            referer = link,
                            trackSubtitles = trackSubtitles,
                            range = "bytes=0-"
                        )
                        )
                    i++
                }
            }
            return linkList
        }
        return emptyList()
    }
}
