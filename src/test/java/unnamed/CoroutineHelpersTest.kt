/*
 * The suppressed visibility errors let these tests call kotlinx internals such as
 * AbortFlowException and checkOwner. The tests cover scope construction, coroutineScope's result
 * and rethrow, the coroutine starters, a dispatched resume under cancellation, a once-only handler
 * and flow abort ownership. Each Continuation made by done writes its Result into the shared got
 * field. Each test reads got right after starting, relying on unintercepted or Unconfined starts
 * to complete synchronously.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.*
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

// Robolectric keeps kotlinx's Android check (Class.forName("android.os.Build")) in the sandbox.
@RunWith(RobolectricTestRunner::class)
class CoroutineHelpersTest {
    private var got: Result<Any?>? = null
    private fun done(context: CoroutineContext = EmptyCoroutineContext) = Continuation<Any?>(context) { got = it }

    @Test
    fun scopeGetsSupervisorJob() {
        val job = Job()
        assertSame(job, CoroutineScope(job).coroutineContext[Job])
        val scope = CoroutineScope(Dispatchers.Unconfined + CoroutineExceptionHandler { _, _ -> })
        scope.launch { error("child") }
        // With Unconfined, the launch fails before this check. The empty handler swallows the
        // error, and the scope's job must still be active, so a failing child must not cancel the
        // job that CoroutineScope adds when the context has none.
        assertTrue(scope.coroutineContext[Job]!!.isActive)
    }

    @Test
    fun coroutineScopeReturnsAndRethrows() = runBlocking<Unit> {
        assertEquals(3, coroutineScope { yield(); 1 + 2 })
        val failure = runCatching { coroutineScope<Int> { throw IllegalStateException("boom") } }
        assertEquals("boom", failure.exceptionOrNull()?.message)
    }

    @Test
    fun startersDeliverResultAndThrow() {
        suspend { 7 }.startCoroutineUnintercepted(done())
        assertEquals(7, got!!.getOrNull())
        suspend { error("x") }.startCoroutineInContext(done())
        assertEquals("x", got!!.exceptionOrNull()?.message)
    }

    @Test
    fun resumeDispatchedRunsOrCancels() = with(ContinuationDispatch) {
        // createCoroutineUnintercepted only builds the coroutine. intercepted wraps it for the
        // context's dispatcher, and resumeDispatched is what starts it.
        suspend { 7 }.createCoroutineUnintercepted(done(Dispatchers.Unconfined)).intercepted()
            .resumeDispatched(Result.success(Unit))
        assertEquals(7, got!!.getOrNull())
        val cancelled = Job().apply { cancel() }
        // With an already cancelled Job in the context, the continuation gets a
        // CancellationException instead of the body's 7.
        suspend { 7 }.createCoroutineUnintercepted(done(Dispatchers.Unconfined + cancelled)).intercepted()
            .resumeDispatched(Result.success(Unit))
        assertTrue(got!!.exceptionOrNull() is CancellationException)
    }

    @Test
    fun onceHandlerRunsOnce() {
        val seen = mutableListOf<Throwable?>()
        val handler = InvokeOnceHandler { seen += it }
        handler(null)
        handler.invokeOnce(Exception())
        assertEquals(listOf<Throwable?>(null), seen)
    }

    @Test
    fun checkOwnerRethrowsForAnotherOwner() {
        val owner = FlowCollector<Int> {}
        val abort = AbortFlowException(owner)
        abort.checkOwner(owner)
        assertSame(abort, runCatching { abort.checkOwner(FlowCollector<Int> {}) }.exceptionOrNull())
    }
}
