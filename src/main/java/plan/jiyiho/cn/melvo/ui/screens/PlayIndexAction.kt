/*
 * No-argument callback that plays a fixed queue index through PlayerController.playIndex.
 */
package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.player.PlayerController

private class PlayIndexAction(private val index: Int) : () -> Unit {
    override fun invoke() {
        PlayerController.playIndex(index)
    }
}
