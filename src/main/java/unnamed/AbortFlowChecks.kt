/*
 * Rethrows this AbortFlowException unless its owner is the given collector, compared by reference
 * identity.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_RECEIVER_TYPE")

package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException

fun AbortFlowException.checkOwner(owner: FlowCollector<*>) {
    if (this.owner !== owner) throw this
}
