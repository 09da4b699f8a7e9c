/*
 * Click action that captures queue index i when it is built, so each row in the queue gets its own
 * instance.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.melvo.player.PlayerController

/** 播放队列中对应索引的歌曲并关闭队列面板。 */
internal class PlayIndexAndClose(private val i: Int, private val showQueue: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Playback starts before the queue panel is hidden.
        PlayerController.playIndex(i)
        showQueue.value = false
    }

}
