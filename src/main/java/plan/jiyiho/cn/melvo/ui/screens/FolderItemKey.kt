/*
 * Turns an index into a key, passing both the index and the folder found there to key.
 */
package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Folder

private class FolderItemKey(
    private val key: Function2<Int, Folder, Any?>,
    private val items: List<Folder>,
) : Function1<Int, Any?> {
  override fun invoke(i: Int): Any? {
    val item = items[i]
    return key(i, item)
  }
}
