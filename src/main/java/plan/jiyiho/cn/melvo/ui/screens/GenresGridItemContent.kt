package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import plan.jiyiho.cn.melvo.data.Genre

class GenresGridItemContent(
    private val items: List<Genre>,
    private val onOpenDetail: (Any, Any) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException; the caller must pass a valid
        // grid index.
        val genre = items[index]
        // Keyed on both the callback and the genre, so the same handler is reused until either
        // changes.
        val onClick: () -> Unit = remember(onOpenDetail, genre) {
            `LibraryScreenKt$GenresTab$2$1$1$1$1`(onOpenDetail, genre)
        }
        GenreChip(genre, onClick)
    }
}
