/*
 * The child's id is stored by setInterceptTouchEventChildId and looked up again on every intercept
 * check, so the child may be added or replaced after the id is set. Until an id is set,
 * DrawerLayout's own rule decides.
 */
package xyz.lorvelin.gotv.view.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout

/** A drawer that leaves touches starting on one child (a horizontal list) to that child. */
class PlayerDrawerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    DrawerLayout(context, attrs) {

    private var interceptChildId = View.NO_ID

    fun setInterceptTouchEventChildId(id: Int) {
        interceptChildId = id
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val child = if (interceptChildId == View.NO_ID) null else findViewById<View>(interceptChildId)
        val rect = Rect()
        // Raw touch coordinates and the global visible rect are both in screen space. A hidden or
        // fully clipped child never keeps a touch from the drawer.
        if (child != null && child.isShown && child.getGlobalVisibleRect(rect) &&
            rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) return false
        return super.onInterceptTouchEvent(ev)
    }
}
