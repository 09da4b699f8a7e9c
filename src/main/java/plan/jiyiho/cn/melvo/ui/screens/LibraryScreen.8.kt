package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.Genre
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.adaptive.rememberMvWindow
import plan.jiyiho.cn.melvo.ui.components.MvEmpty
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

// ── 流派 ─────────────────────────────────────────────────────────────────────

@Composable
private fun GenresTab(
    modifier: Modifier,
    grid: LazyGridState,
    bottomPadding: Dp,
    topPadding: Dp,
    onClick: (String, String) -> Unit,
) {
    val data by MelvoStore.state.collectAsState()
    // With no genres, the grid is not composed at all; only topPadding is applied, since the empty
    // message is not scrolled content.
    if (data.genres.isEmpty()) {
        MvEmpty("还没有带流派标签的音乐", modifier.padding(top = topPadding))
        return
    }
    val cols = rememberMvWindow().gridColumns
    LazyVerticalGrid(
        columns = GridCells.Fixed(cols),
        modifier = modifier.fillMaxWidth().padding(horizontal = Dim.margin),
        state = grid,
        contentPadding = PaddingValues(top = topPadding, bottom = bottomPadding),
        verticalArrangement = Arrangement.spacedBy(Dim.gap),
        horizontalArrangement = Arrangement.spacedBy(Dim.gap),
    ) {
        // Each chip reports the kind "genre" plus its name, letting one callback serve several
        // tabs.
        items(data.genres) { g ->
            GenreChip(g) { onClick("genre", g.name) }
        }
    }
}

@Composable
private fun GenreChip(g: Genre, onClick: () -> Unit) {
    val c = LocalMelvoPalette.current
    // clip precedes background so the fill stays inside the rounded corners. clickable comes after
    // padding, so taps land only within the inner content area, not the 14dp edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.surface)
            .padding(horizontal = Dim.gapSm, vertical = 14.dp)
            .clickable(onClick = onClick),
    ) {
        // Limited to one ellipsized line so long names keep chips in a row equal in height.
        Text(g.name, style = MvText.item, color = c.onSurface, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Spacer(Modifier.height(4.dp))
        Text("${g.songIds.size} 首", style = MvText.meta, color = c.secondary)
    }
}
