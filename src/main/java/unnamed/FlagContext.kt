/*
 * Coroutine context element holding one mutable active flag, initially false, looked up through
 * its Key companion.
 */
package unnamed

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class FlagContext : AbstractCoroutineContextElement(Key) {
    var active: Boolean = false

    internal companion object Key : CoroutineContext.Key<FlagContext>;
}
