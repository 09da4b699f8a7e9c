/*
 * Maps a grid span request by index to one by album, passing the same scope through to span.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import plan.jiyiho.cn.melvo.data.Album

private class AlbumItemSpan(
    private val span: Function2<LazyGridItemSpanScope, Album, GridItemSpan>,
    private val items: List<Album>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
    // An index outside items fails here, before span runs.
    val item = items[i]
    return this@AlbumItemSpan.span(scope, item)
  }
}
