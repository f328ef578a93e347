/*
 * Only owner and timestamp store values here. They start as null and 0, anyone can read them, and
 * only code in this module can set them. The other getters and collectFrames throw
 * NullPointerException when called.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

public class StackFrameCollector {
    public val context: CoroutineContext
        get() = throw NullPointerException()

    public val caller: CoroutineStackFrame?
        get() = throw NullPointerException()

    public val state: String
        get() = throw NullPointerException()

    public var owner: Thread? = null
        internal set

    public var timestamp: Long = 0
        internal set

    public val stackFrames: List<StackTraceElement>
        get() = throw NullPointerException()

    /**
     * Declared as an extension on FlowCollector, so it can be called only with a collector as
     * receiver inside this class's scope.
     */
    public suspend fun FlowCollector<StackTraceElement>.collectFrames(
        frame: CoroutineStackFrame?
    ): Unit = throw NullPointerException()
}
