package unnamed

/** A pooled byte segment of 8 KiB, linked into lists through next and prev. */
class Segment(
    val data: ByteArray,
    var pos: Int,
    var limit: Int,
    var shared: Boolean,
    var owner: Boolean
) {
    var next: Segment? = null
    var prev: Segment? = null

    constructor() : this(ByteArray(8192), 0, 0, false, true)
}
