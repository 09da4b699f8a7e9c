/*
 * Click action that removes queue entry i, captured at construction, through
 * PlayerController.removeAt.
 */
package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.player.PlayerController

internal class RemoveQueueItem(private val i: Int) : () -> Unit {
    override fun invoke() {
        PlayerController.removeAt(i)
    }

}
