package plan.jiyiho.cn.melvo.ui.screens

// itemsIndexed 的 key：按下标取项交给 key 计算
private class QueueItemKey(private val key: (Int, Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    /**
     * The key gets the index and the item; an index outside items throws.
     */
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
