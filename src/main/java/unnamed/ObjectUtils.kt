/*
 * Debugging helpers that name an object by its class and identity hash, so continuations render
 * without a failing toString escaping.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.internal.DispatchedContinuation
import kotlin.coroutines.Continuation

fun Any.getSimpleClassName(): String = this::class.java.simpleName

fun Any.identityHashHex(): String =
    Integer.toHexString(System.identityHashCode(this))

fun Continuation<*>.toStringSafe(): String {
    if (this is DispatchedContinuation<*>) return toString()
    return runCatching { "$this@${identityHashHex()}" }
        .getOrElse { "${this::class.java.name}@${identityHashHex()}" }
}
