package unnamed

import kotlinx.coroutines.flow.internal.AbortFlowException

/**
 * Rethrows unless the given owner is this exception's own owner, compared by identity.
 */
fun AbortFlowException.checkOwner(owner: wv1<*>) {
    if (this.owner !== owner) throw this
}
