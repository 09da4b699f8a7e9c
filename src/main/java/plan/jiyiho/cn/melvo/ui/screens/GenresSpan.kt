/*
 * Wraps a per-item grid span function so it can be called with an index, finding the item in items
 * first.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class GenresSpan(
    private val span: ((LazyGridItemSpanScope, Any) -> GridItemSpan),
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope passes through unchanged, and an index outside items throws before span runs.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ) = span(scope, items[index])
}
