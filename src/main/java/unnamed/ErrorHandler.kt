/*
 * Abstract error callback usable as a (Throwable) -> Unit function; subclasses supply both invoke
 * and handleError.
 */
package unnamed

abstract class ErrorHandler : Function1<Throwable, Unit>
{
    abstract fun handleError(throwable: Throwable)
}
