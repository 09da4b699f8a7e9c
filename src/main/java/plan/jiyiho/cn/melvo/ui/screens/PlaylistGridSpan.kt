package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import plan.jiyiho.cn.melvo.data.Playlist

/** Span factory for the playlist grid: passes the scope, index and playlist to [span]. */
class PlaylistGridSpan(
    private val span: (LazyGridItemSpanScope, Int, Playlist) -> GridItemSpan,
    private val items: List<Playlist>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid passes the same index as for keys. It must stay below items.size, or the lookup
     * throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan =
        span(scope, i, items[i])
}
