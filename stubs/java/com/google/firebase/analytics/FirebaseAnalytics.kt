// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served here):
// the events the app logs are kept in memory, in order.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    class Event(val name: String, val params: Bundle)

    val events = ArrayList<Event>()

    fun logEvent(name: String, params: Bundle?) {
        events.add(Event(name, params ?: Bundle.EMPTY))
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
