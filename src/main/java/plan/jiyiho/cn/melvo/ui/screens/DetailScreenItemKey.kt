package plan.jiyiho.cn.melvo.ui.screens

// Content type of a row in the detail list: the item is read, but every row shares the same (null) type.
private class DetailScreenItemKey(private val items: kotlin.collections.List<plan.jiyiho.cn.melvo.data.Song>) : (kotlin.Int) -> kotlin.Any? {
	override operator fun invoke(index: kotlin.Int): kotlin.Any? {
		// An index outside the list still throws here, though the item is dropped.
		items.get(index)
		return null
	}
}
