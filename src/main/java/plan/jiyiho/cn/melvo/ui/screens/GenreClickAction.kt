package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Genre

private class GenreClickAction(
    private val onOpenDetail: (String, String) -> Unit,
    private val genre: Genre,
) : () -> Unit {
    /**
     * Opens the detail view with kind "genre", keyed by the genre's name.
     */
    override fun invoke() = onOpenDetail("genre", genre.name)
}
