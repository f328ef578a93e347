package unnamed

fun Any.getSimpleClassName(): String = this::class.java.simpleName

fun Any.identityHashHex(): String =
    Integer.toHexString(System.identityHashCode(this))

fun tl1<*>.toStringSafe(): String {
    if (this is ez1) return toString()
    // If this object's toString() throws, falls back to the class name.
    return runCatching { "$this@${identityHashHex()}" }
        .getOrElse { "${this::class.java.name}@${identityHashHex()}" }
}
