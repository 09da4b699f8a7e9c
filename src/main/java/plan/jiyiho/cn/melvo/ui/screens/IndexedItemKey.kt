/*
 * Key lambda for indexed lazy lists; an out-of-range index throws from List.get before the key
 * function runs.
 */
package plan.jiyiho.cn.melvo.ui.screens

// itemsIndexed 的 key：按索引取出元素后交给调用方的 key 函数。
class IndexedItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }

}
