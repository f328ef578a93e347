package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi

/** Dispatcher that also supports delays; timeout scheduling uses the interface's default implementation. */
@OptIn(InternalCoroutinesApi::class)
abstract class DelayingDispatcher : CoroutineDispatcher(), Delay
