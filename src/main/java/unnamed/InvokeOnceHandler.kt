/*
 * Wraps a handler so it runs at most once across threads. The first call to invoke or invokeOnce
 * wins a compare-and-set of _invoked from 0 to 1 and runs the handler; every later call does
 * nothing.
 */
package unnamed

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

internal class InvokeOnceHandler(
    private val handler: (Throwable?) -> Unit
) : HandlerBase() {

    private companion object {
        /**
         * The updater finds the field by the name "_invoked" at runtime, so renaming that volatile
         * Int field breaks it.
         */
        @JvmField
        val INVOKED_UPDATER: AtomicIntegerFieldUpdater<InvokeOnceHandler> = AtomicIntegerFieldUpdater.newUpdater(
            InvokeOnceHandler::class.java, "_invoked"
        )
    }

    @Volatile private var _invoked: Int = 0;

    override fun invokeOnce(e: Throwable?) {
        if(INVOKED_UPDATER.compareAndSet(this, 0, 1)) {
            handler.invoke(e);
        }
    }

    override fun invoke(cause: Throwable?) {
        invokeOnce(cause)
    }
}
