package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Folder

private class FolderItemNullKey(
    private val items: List<Folder>,
) : Function1<Int, Void?> {
  override fun invoke(i: Int): Void? {
    // Reads the item (so the index is still checked) but gives no content type.
    items[i]
    // Null puts every folder item in the same content type.
    return null
  }
}
