package xyz.lorvelin.gotv.view

import androidx.appcompat.app.AppCompatActivity

/** Base of the app's screens. */
open class BaseActivity : AppCompatActivity() {

    fun setStatusBarColor(color: Int) {
        window.statusBarColor = color
    }
}
