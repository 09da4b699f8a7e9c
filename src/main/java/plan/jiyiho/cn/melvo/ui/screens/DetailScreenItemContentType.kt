package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Song

// Content type of a row in the detail list: the item is read, but every row shares the same (null) type.
private class DetailScreenItemContentType(private val items: List<Song>) : (Int) -> Any? {
	override operator fun invoke(index: Int): Any? {
		// An index outside the list still throws here, though the item is dropped.
		items[index]
		return null
	}
}
