package unnamed

/** Dispatcher that also supports delays; timeout scheduling uses the interface's default implementation. */
abstract class DelayingDispatcher : yt1(), ss1
