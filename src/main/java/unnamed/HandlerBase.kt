package unnamed

/**
 * A completion handler, `(Throwable?) -> Unit`, whose subclasses say in invokeOnce what runs when
 * the cause (null on normal completion) arrives.
 */
abstract class HandlerBase : (Throwable?) -> Unit {
    abstract fun invokeOnce(e: Throwable?)
}
