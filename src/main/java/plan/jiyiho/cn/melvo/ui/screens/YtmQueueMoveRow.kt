package plan.jiyiho.cn.melvo.ui.screens

// 队列行的移动回调：以本行索引 i 调用 onMoveRow。
internal class YtmQueueMoveRow(private val i: Int, private val onMoveRow: (Int) -> Unit) : () -> Unit {
    /**
     * i is fixed at construction, so each row reports its own index.
     */
    override fun invoke() = onMoveRow(i)
}
