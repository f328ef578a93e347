/*
 * Tests small standalone helpers: the class-name and identity-hash utilities, a formatted argument
 * error, a stack-frame collector's fields, and a coroutine context element found by its key.
 */
package unnamed

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

// Under Robolectric: kotlinx's stack-trace recovery looks for android.os.Build.
@RunWith(RobolectricTestRunner::class)
class SmallHelpersTest {

    @Test
    fun objectUtilsNameAndFallBack() {
        assertEquals("SmallHelpersTest", getSimpleClassName())
        assertEquals(Integer.toHexString(System.identityHashCode(this)), identityHashHex())
        val throwing = object : Continuation<Int> {
            override val context: CoroutineContext = EmptyCoroutineContext
            override fun resumeWith(result: Result<Int>) = Unit
            override fun toString(): String = throw IllegalStateException()
        }
        // When toString throws, toStringSafe falls back to the class name, "@" and the identity
        // hash in hex, the same form as Object.toString.
        assertEquals(throwing::class.java.name + "@" + throwing.identityHashHex(), throwing.toStringSafe())
    }

    @Test
    fun argumentErrorsAndDurations() {
        val e = assertThrows(IllegalArgumentException::class.java) { ArgumentErrors.fail("bad %d", 7) }
        assertEquals("bad 7", e.message)
        assertEquals(0.0, DurationUtils.toSecondsOrZero(5000L), 0.0)
    }

    @Test
    fun stackFrameCollectorThrowsByDesign() {
        val collector = StackFrameCollector()
        assertNull(collector.owner)
        assertEquals(0L, collector.timestamp)
        assertThrows(NullPointerException::class.java) { collector.context }
        assertThrows(NullPointerException::class.java) { collector.stackFrames }
    }

    @Test
    fun flagContextStartsFalseAndIsFoundByKey() {
        val flag = FlagContext()
        val context = EmptyCoroutineContext + flag
        // FlagContext's companion serves as its context key, so the element added with + is found
        // through it. A new flag is not active.
        assertSame(flag, context[FlagContext])
        assertFalse(context[FlagContext]!!.active)
    }
}
