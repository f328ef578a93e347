/*
 * Defines scope builders using kotlinx.coroutines internals, which the file-level suppression
 * makes reachable. CoroutineScope adds a SupervisorJob only when the context has no Job, so a
 * failing child does not cancel its siblings. coroutineScope starts the block undispatched in a
 * ScopeCoroutine bound to the caller's continuation, returning its value directly or suspending.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.internal.ContextScope
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

public fun CoroutineScope(
    context: CoroutineContext
): CoroutineScope =
    ContextScope(if (context[Job] != null) context else context + SupervisorJob())

public suspend fun <R> coroutineScope(
    block: suspend CoroutineScope.() -> R
): R = suspendCoroutineUninterceptedOrReturn { uCont ->
    val initialScope = ScopeCoroutine(uCont.context, uCont)
    startUndispatchedOrReturn(initialScope, initialScope, block)
}
