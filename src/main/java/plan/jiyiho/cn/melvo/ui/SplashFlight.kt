/*
 * Shares mutable Compose state between composables so that a splash overlay can fly a cover and a
 * title from a start rect to an end rect.
 */
package plan.jiyiho.cn.melvo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Rect

/**
 * 跨 composable 传递 splash 的封面飞行几何。
 */
internal object SplashFlight {
    /**
     * Starts as null, so readers must handle the unset case.
     */
    val from: MutableState<Rect?> = mutableStateOf(null)
    val to: MutableState<Rect?> = mutableStateOf(null)
    /** 大标题的起止。 */
    val textFrom: MutableState<Rect?> = mutableStateOf(null)
    val textTo: MutableState<Rect?> = mutableStateOf(null)
    val targetPlaying: MutableState<Boolean> = mutableStateOf(false)

    /** 飞行覆盖层仍在场。 */
    val active: MutableState<Boolean> = mutableStateOf(false)
}
