/*
 * Reports a composable's window bounds into shared state through a layout modifier. On click, it
 * plays a tap and hands the last reported bounds to NavMorph as the morph origin.
 */
package plan.jiyiho.cn.melvo.ui.motion

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * 记录导航触发源元素在窗口里的坐标。点击前调 [arm]:给出「轻点」触感,
 * 并在变形开启时记录起点。
 */
class MorphAnchor internal constructor(private val rectState: MutableState<Rect?>) {
    val track: Modifier = Modifier.onGloballyPositioned { rectState.value = it.boundsInWindow() }
    /** 点击时调:播放轻点 + 记录起点。 */
    fun arm() {
        MvHaptics.tap()
        // A null rect leaves the origin as it was.
        if (NavMorph.enabled) rectState.value?.let { NavMorph.origin = it }
    }
}
