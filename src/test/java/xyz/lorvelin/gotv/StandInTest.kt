package xyz.lorvelin.gotv

import android.os.Looper
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer

/** Base of tests that reach the sites: the stand-in server is started once per test JVM. */
abstract class StandInTest {
    @Before
    fun startStandIn() = StandInServer.startOnce()

    /** Runs the main looper until [done] holds (loads run on background threads). */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
