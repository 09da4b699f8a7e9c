package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.Album
import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

private fun hlText(text: String, query: String, hitStyle: SpanStyle): AnnotatedString =
    buildAnnotatedString {
        // An empty query would match at index 0 with zero length, so plain text is returned
        // instead.
        if (query.isEmpty()) { append(text); return@buildAnnotatedString }
        // Only the first occurrence is styled. The text is lowercased but the query is not, so the
        // caller must pass a lowercased query or a mixed-case query never matches.
        val i = text.lowercase().indexOf(query)
        if (i < 0) { append(text); return@buildAnnotatedString }
        append(text.substring(0, i))
        withStyle(hitStyle) { append(text.substring(i, i + query.length)) }
        append(text.substring(i + query.length))
    }

/** 搜索结果行 —— 入场时淡入并上移。 */
@Composable
private fun SearchSongRow(
    s: Song, alb: Album, artistName: String, query: String, hitLabel: String,
    hitStyle: SpanStyle, entryAlpha: Float, isCurrent: Boolean, isPlaying: Boolean,
    onClick: () -> Unit,
) {
    val p = LocalMelvoPalette.current
    val density = LocalDensity.current
    // translationY is in pixels, so the 8dp rise is converted once per density.
    val rise = with(density) { 8.dp.toPx() }
    // clickable comes after padding, so the horizontal margins are outside the touch area.
    // graphicsLayer comes first, so the whole row fades and rises.
    Row(
        Modifier.fillMaxWidth().height(Dim.rowH)
            .graphicsLayer {
                alpha = entryAlpha
                // Offset shrinks as alpha grows: entryAlpha 0 gives 8dp down, 0.5 gives 4dp, 1
                // gives 0.
                translationY = (1f - entryAlpha) * rise   // 淡入并自下上移 8dp
            }
            .padding(horizontal = Dim.margin)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        // 专辑封面,圆角 10dp
        Cover(alb, Modifier.size(Dim.thumb), cornerRadius = 10.dp)
        Spacer(Modifier.width(Dim.gapSm))
        // 当前曲目用 onSurface,其余 88% 不透明度;查询命中部分高亮
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                hlText(s.name, query, hitStyle),
                style = MvText.item,
                color = if (isCurrent) p.onSurface else p.onSurface.copy(alpha = 0.88f),
                maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
            )
            Text(
                hlText("$artistName · ${alb.name}", query, hitStyle),
                style = MvText.meta, color = p.secondary,
                maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
            )
        }
        Text("${hitLabel}命中", style = MvText.caption, color = p.secondary)
    }
}
