/*
 * Durations are const Int values fixed at compile time; BG_CROSSFADE, at 1000, is more than twice
 * any other.
 */
package plan.jiyiho.cn.melvo.ui.theme

/** 动效时长（毫秒） */
object Dur {
    const val FAST = 160
    const val EXIT = 180
    const val MORPH = 280
    const val PAGE = 240
    const val COVER = 400
    const val PLAYER = 350
    const val BG_CROSSFADE = 1000
}
