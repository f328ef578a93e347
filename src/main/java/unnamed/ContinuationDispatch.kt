/*
 * Resumes a continuation with a result by one of three routes: handing it to its dispatcher,
 * queueing it on this thread's already running unconfined event loop, or running it at once inside
 * a new unconfined loop that is drained before returning. The queued and dispatched routes write
 * the continuation's _state and resumeMode first, because the loop or dispatcher later runs the
 * continuation, which reads them. Each route that starts a loop raises the thread-local event
 * loop's use count and lowers it once, even when handling a failure throws. runUnconfinedLoop
 * handles a Unit continuation with only the two event-loop routes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PROPERTY_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE", "EXPOSED_RECEIVER_TYPE")
@file:OptIn(InternalCoroutinesApi::class)

package unnamed

import kotlin.coroutines.Continuation
import kotlin.Result
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.MODE_CANCELLABLE
import kotlinx.coroutines.ThreadLocalEventLoop
import kotlinx.coroutines.toState
import kotlinx.coroutines.updateUndispatchedCompletion
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.Symbol
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

object ContinuationDispatch {
    @JvmField
    val UNDEFINED_MARKER = Symbol("UNDEFINED")
    @JvmField
    val REUSABLE_CLAIMED_MARKER = Symbol("REUSABLE_CLAIMED")

    fun getUndefinedMarker(): Symbol {
        return UNDEFINED_MARKER
    }

    // Dispatches when the dispatcher asks for it, otherwise resumes on the thread's unconfined event loop
    fun <T> Continuation<T>.resumeDispatched(value: Result<T>, onCancellation: ((cause: Throwable) -> Unit)? = null) {
        // Only dispatched continuations carry a dispatcher and state to route; any other
        // continuation is resumed directly at the end.
        if (this is DispatchedContinuation) {
            // The state is built once so the onCancellation handler travels with the value on
            // either queued route.
            val state = value.toState(onCancellation)
            if (dispatcher.isDispatchNeeded(context)) {
                _state = state
                resumeMode = MODE_CANCELLABLE
                dispatcher.dispatch(context, this)
            } else {
                val eventLoop = ThreadLocalEventLoop.eventLoop
                // A loop already running higher up this thread's stack gets the continuation
                // queued instead of run here, so nested resumes don't grow the stack.
                if (eventLoop.isUnconfinedLoopActive) {
                    _state = state
                    resumeMode = MODE_CANCELLABLE
                    eventLoop.dispatchUnconfined(this)
                } else {
                    // Raising the use count marks the unconfined loop active, so resumes made
                    // while the continuation runs take the queueing branch above.
                    eventLoop.incrementUseCount(true)
                    try {
                        var cancelled = false
                        val job = context[Job]
                        // An inactive Job means the continuation is resumed with the job's
                        // cancellation exception and the value is not delivered.
                        if (job != null && !job.isActive) {
                            val cause = job.getCancellationException()
                            cancelled = true
                            cancelCompletedResult(state, cause)
                            resumeWithException(cause)
                        }

                        if (!cancelled) {
                            val context = continuation.context
                            val oldValue = updateThreadContext(context, countOrElement)
                            val undispatched = if (oldValue !== NO_THREAD_ELEMENTS) {
                                continuation.updateUndispatchedCompletion(context, oldValue)
                            } else null

                            try {
                                continuation.resumeWith(value)
                            } finally {
                                // Thread context is restored unless an undispatched completion's
                                // clearThreadContext returns false, in which case it is left in
                                // place.
                                if (undispatched === null || undispatched.clearThreadContext()) {
                                    restoreThreadContext(context, oldValue)
                                }
                            }
                        }

                        // Draining runs every continuation queued by nested resumes before the use
                        // count drops.
                        while (eventLoop.processUnconfinedEvent()) {
                        }

                    } catch (e: Throwable) {
                        try {
                            handleFatalException(e, null)
                        } catch (e: Throwable) {
                            eventLoop.decrementUseCount(true)
                            throw e
                        }
                    }
                    eventLoop.decrementUseCount(true)
                }
            }

        } else {
            resumeWith(value)
        }
    }

    // Returns true only when the continuation was queued on an already running unconfined loop
    fun DispatchedContinuation<Unit>.runUnconfinedLoop(): Boolean {
        var dispatched = false
        val eventLoop = ThreadLocalEventLoop.eventLoop
        // An empty unconfined queue returns false without running anything; otherwise, outside an
        // active loop, the continuation runs at once and the queue is drained, still returning
        // false.
        if (!eventLoop.isUnconfinedQueueEmpty) {
            if (eventLoop.isUnconfinedLoopActive) {
                _state = Unit
                resumeMode = MODE_CANCELLABLE
                eventLoop.dispatchUnconfined(this)
                dispatched = true
            } else {
                eventLoop.incrementUseCount(true)
                try {
                    run()
                    while (eventLoop.processUnconfinedEvent()) {
                    }
                } catch (e: Throwable) {
                    try {
                        handleFatalException(e, null)
                    } catch (e: Throwable) {
                        eventLoop.decrementUseCount(true)
                        throw e
                    }
                }
                eventLoop.decrementUseCount(true)
            }
        }
        return dispatched
    }

}
