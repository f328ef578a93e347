// Stand-in for ExoMedia 4's listener interfaces (com.devbrackets.android:exomedia, not served here).
package com.devbrackets.android.exomedia.listener

interface OnPreparedListener {
    fun onPrepared()
}

interface OnBufferUpdateListener {
    fun onBufferingUpdate(percent: Int)
}

interface OnCompletionListener {
    fun onCompletion()
}
