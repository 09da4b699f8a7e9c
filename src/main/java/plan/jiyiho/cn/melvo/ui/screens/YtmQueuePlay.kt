package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.player.PlayerController

// 队列行点击：播放本行索引 i 对应的曲目。
internal class YtmQueuePlay(private val i: Int) : () -> Unit {
    /**
     * i is fixed at construction and passed on unchanged.
     */
    override fun invoke() = PlayerController.playIndex(i)
}
