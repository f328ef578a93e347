/*
 * Starts suspend blocks by calling them directly with a completion continuation, so their code up
 * to the first suspension runs in the caller's own frame without going through a dispatcher. A
 * block that finishes without suspending has its value or exception passed to the completion right
 * away; one that suspends resumes the completion itself later. The InContext variants install the
 * completion context's thread elements only for that synchronous part. The
 * startUndispatchedOrReturn functions instead complete a scope coroutine and hand its value, or
 * COROUTINE_SUSPENDED, back to the calling suspend function.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.unboxState
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

// Starts the block in the caller's frame while the completion's thread context is installed
fun <T> (suspend () -> T).startCoroutineInContext(
    completion: Continuation<T>
) {
    // Every later invoke and resume goes through the continuation this returns, not through
    // completion.
    val probeCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            (this as Function1<Continuation<T>, Any?>).invoke(probeCompletion)
        } finally {
            // Restored before completion is resumed, so the completion runs with the caller's
            // thread context, not the coroutine's.
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A synchronous throw reaches the completion rather than the caller, and the early return
        // keeps it from being resumed a second time.
        probeCompletion.resumeWithException(e)
        return
    }
    // COROUTINE_SUSPENDED means the block holds the continuation and will resume it later.
    if (result !== COROUTINE_SUSPENDED) {
        probeCompletion.resume(result as T)
    }
}

fun <R, T> (suspend R.() -> T).startCoroutineInContext(
    receiver: R,
    completion: Continuation<T>
) {
    val probeCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, probeCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        probeCompletion.resumeWithException(e)
        return
    }
    if (result !== COROUTINE_SUSPENDED) {
        probeCompletion.resume(result as T)
    }
}

/**
 * Same flow as startCoroutineInContext but without touching thread context.
 */
fun <T> (suspend () -> T).startCoroutineUnintercepted(completion: Continuation<T>) {
    val probeCompletion = probeCoroutineCreated(completion)
    val result = try {
        (this as Function1<Continuation<T>, Any?>).invoke(probeCompletion)
    } catch (e: Throwable) {
        probeCompletion.resumeWithException(e)
        return
    }
    if (result !== COROUTINE_SUSPENDED) {
        probeCompletion.resume(result as T)
    }
}

fun <R, T> (suspend R.() -> T).startCoroutineUnintercepted(receiver: R, completion: Continuation<T>) {
    val probeCompletion = probeCoroutineCreated(completion)
    val result = try {
        (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, probeCompletion)
    } catch (e: Throwable) {
        probeCompletion.resumeWithException(e)
        return
    }

    if (result !== COROUTINE_SUSPENDED) {
        probeCompletion.resume(result as T)
    }
}

// Runs the block in the caller's frame and returns its outcome, or COROUTINE_SUSPENDED while it is not done
fun <T, R> startUndispatchedOrReturn(
    coroutine: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    // The coroutine itself is the continuation, so a later resume of the block completes it
    // through its own resumeWith.
    val result: Any? = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
    } catch (e: Throwable) {
        // Wrapping the throw lets a failure go through the same completion path as a normal
        // result.
        CompletedExceptionally(e)
    }

    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = coroutine.makeCompletingOnce(result)
    // Children still running means the final state arrives later through the coroutine, so the
    // caller suspends.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) {
        throw recoverStackTrace(state.cause, coroutine.uCont)
    }
    return state.unboxState()
}

fun <T, R> startUndispatchedOrReturnIgnoreTimeout(
    coroutine: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result: Any? = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }

    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED

    val state = coroutine.makeCompletingOnce(result)
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED

    if (state is CompletedExceptionally) {
        val cause = state.cause
        if (cause is TimeoutCancellationException && cause.coroutine === coroutine) {
            // A timeout of this very coroutine is not rethrown; the block's own outcome is used instead
            if (result is CompletedExceptionally) {
                throw recoverStackTrace(result.cause, coroutine.uCont)
            } else {
                // For example, if the timeout fired but the block still returned 5, the call
                // returns 5; if the block itself threw, that exception is rethrown.
                return result
            }
        } else {
            // A timeout belonging to another coroutine, or any other cause, is rethrown as usual.
            throw recoverStackTrace(state.cause, coroutine.uCont)
        }
    }
    return state.unboxState()
}
