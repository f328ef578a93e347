package xyz.lorvelin.gotv

import org.junit.Before
import stubs.server.StandInServer

/** Base of tests that reach the sites: the stand-in server is started once per test JVM. */
abstract class StandInTest {
    @Before
    fun startStandIn() = StandInServer.startOnce()
}
