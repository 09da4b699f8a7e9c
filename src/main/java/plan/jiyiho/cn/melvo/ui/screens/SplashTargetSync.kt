/*
 * Writes a single snapshot to SplashFlight.targetPlaying and does not keep watching ps. It must
 * run again whenever isCurrent or the playing flag changes.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.melvo.player.PlayerState
import plan.jiyiho.cn.melvo.ui.SplashFlight

/**
 * 同步 SplashFlight 的目标播放状态：只有当前页且正在播放时才为 true。
 */
class SplashTargetSync(
    private val isCurrent: Boolean,
    private val ps: State<PlayerState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        SplashFlight.targetPlaying.value = isCurrent && ps.value.playing
    }
}
