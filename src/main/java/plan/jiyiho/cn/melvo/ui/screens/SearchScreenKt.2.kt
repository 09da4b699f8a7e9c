package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.AppData
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.adaptive.MvWindowInfo
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette

/**
 * Adds the result items for the current tab to the list. Fields are lowercased before matching, so
 * ql must already be lowercase, while the raw query is passed on to onPlay.
 */
private fun searchResults(
    palette: MelvoPalette, info: MvWindowInfo, tab: MutableState<Int>,
    data: State<AppData>, ql: String, stagger: Animatable<Float, *>,
    query: String, onPlay: (List<String>, String, String) -> Unit,
    player: State<PlayerState>, d: Density, lb: LazyListScope,
) {
    val hit = SpanStyle(color = palette.onSurface, fontWeight = FontWeight.Bold)
    when (tab.value) {
        0 -> {
            // 命中字段依次为：歌名、歌手、专辑；都不命中则不列出
            val songs = data.value.songs.mapNotNull { sg ->
                val tag = when {
                    sg.name.lowercase().contains(ql) -> "歌名"
                    MelvoStore.artistOf(sg).lowercase().contains(ql) -> "歌手"
                    MelvoStore.albumOf(sg).name.lowercase().contains(ql) -> "专辑"
                    else -> null
                }
                tag?.let { Triple(sg, it, MelvoStore.albumOf(sg)) }
            }
            if (songs.isEmpty()) {
                lb.item { searchEmptySongs() }
            } else {
                // The whole filtered list becomes the play queue in result order, whichever row is
                // tapped. It is built once rather than inside each item.
                val ids = songs.map { it.first.id }
                lb.itemsIndexed(songs) { _, (sg, tag, _) ->
                    SongRow(
                        no = trackNoOf(sg),
                        title = hlText(sg.name, ql, hit),
                        sub = "${MelvoStore.artistOf(sg)} · ${sg.duration} · $tag",
                        playing = player.value.songId == sg.id,
                        liked = sg.id in MelvoStore.likedIds,
                        onClick = { onPlay(ids, sg.id, query) },
                        onMore = { MelvoPlayer.setMenuSong(sg.id) },
                        modifier = Modifier.graphicsLayer {
                            val t = stagger.value
                            // Fades in as the stagger value rises. Alpha is 0 until t = 0.05 and
                            // reaches 1 at t = 0.45, so t = 0.25 gives 0.5.
                            alpha = ((t - 0.05f) / 0.4f).coerceIn(0f, 1f)
                        },
                    )
                }
            }
        }
        1 -> {
            val albums = data.value.albums.filter {
                it.name.lowercase().contains(ql) || it.artist.lowercase().contains(ql)
            }
            if (albums.isEmpty()) {
                lb.item { searchEmptyAlbums() }
            } else {
                // gridColumns is used as the chunk size, and chunked throws unless it is positive.
                val cols = info.gridColumns
                albums.chunked(cols).forEachIndexed { rowIndex, row ->
                    lb.item {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = Dim.margin)
                                .graphicsLayer {
                                    val t = stagger.value
                                    // Each grid row starts 0.08 later than the row above. Row 2
                                    // begins at t = 0.21 and is fully shown at t = 0.61.
                                    alpha = ((t - 0.05f - rowIndex * 0.08f) / 0.4f).coerceIn(0f, 1f)
                                    // Uses the same progress as alpha, so the row slides up from
                                    // 8dp below to its resting place while it fades in.
                                    translationY = (1f - ((t - 0.05f - rowIndex * 0.08f) / 0.4f).coerceIn(0f, 1f)) * with(d) { 8.dp.toPx() }
                                },
                            horizontalArrangement = Arrangement.spacedBy(Dim.gapSm),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.forEach { a ->
                                GridCard(
                                    spec = a, title = hlText(a.name, ql, hit),
                                    subtitle = "${a.artist} · ${a.year}",
                                    modifier = Modifier.weight(1f),
                                    onClick = {},
                                )
                            }
                            // A row holding one card gets a spacer of equal weight, so the card
                            // takes half the width instead of the whole row.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
        2 -> {
            // Artists come from MelvoStore rather than from the data snapshot the other tabs read.
            val artists = MelvoStore.artists.filter { it.name.lowercase().contains(ql) }
            if (artists.isEmpty()) {
                lb.item { searchEmptyArtists() }
            } else {
                lb.itemsIndexed(artists) { _, a ->
                    ArtistRow(
                        a = a,
                        title = hlText(a.name, ql, hit),
                        onClick = {},
                        modifier = Modifier.graphicsLayer { val t = stagger.value; alpha = ((t - 0.05f) / 0.4f).coerceIn(0f, 1f) },
                    )
                }
            }
        }
        else -> {
            // Any tab value other than 0, 1 or 2 shows playlists.
            val lists = data.value.playlists.filter { it.name.lowercase().contains(ql) }
            if (lists.isEmpty()) {
                lb.item { searchEmptyPlaylists() }
            } else {
                val cols = info.gridColumns
                lists.chunked(cols).forEachIndexed { rowIndex, row ->
                    lb.item {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = Dim.margin)
                                .graphicsLayer {
                                    val t = stagger.value
                                    alpha = ((t - 0.05f - rowIndex * 0.08f) / 0.4f).coerceIn(0f, 1f)
                                    translationY = (1f - ((t - 0.05f - rowIndex * 0.08f) / 0.4f).coerceIn(0f, 1f)) * with(d) { 8.dp.toPx() }
                                },
                            horizontalArrangement = Arrangement.spacedBy(Dim.gapSm),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.forEach { p ->
                                GridCard(
                                    spec = p, title = hlText(p.name, ql, hit),
                                    subtitle = "${p.songIds.size} 首",
                                    modifier = Modifier.weight(1f),
                                    onClick = {},
                                )
                            }
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}
