package unnamed

import org.greenrobot.eventbus.EventBus

/** Posts app events to their EventBus subscribers. */
class RxBus private constructor() {

    fun post(event: Any) {
        EventBus.getDefault().post(event)
    }

    companion object {
        private val instance = RxBus()

        @JvmStatic
        fun getInstance(): RxBus = instance
    }
}
