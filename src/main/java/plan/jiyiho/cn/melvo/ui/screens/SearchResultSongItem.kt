package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.SpanStyle
import plan.jiyiho.cn.melvo.data.Album
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.Song

@Suppress("FunctionName")
private class SearchResultSongItem(
    private val items: List<Triple<Song, String, Album?>>,
    private val ql: String,
    private val hitStyle: SpanStyle,
    private val listProg: Animatable<Float, AnimationVector1D>,
    private val q: String,
    private val onPlaySongs: (List<String>, Int, String) -> Unit,
    private val ids: List<String>,
    private val ps: State<PlayState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val (song, s, album) = items[i]
        val s1 = MelvoStore.artistOf(song)
        val s2 = ql
        val style = hitStyle
        // Staggered fade: each row starts 0.055 of progress later and takes 0.4 to finish. Row 0
        // is fully shown at 0.45; row 2 starts at 0.16 and finishes at 0.56.
        val coerceIn = (
            (listProg.value - 0.05f - i * 0.055f) / 0.4f
        ).coerceIn(0f, 1f)
        // True for the current song even when paused; playing is passed separately.
        val areEqual = ps.value.songId == song.id
        val playing = ps.value.playing
        val onClick = onClick@{
            // The query is saved only when a result is tapped, before playback starts.
            MelvoStore.pushRecentQuery(q)
            onPlaySongs(ids, i, "搜索")
        }
        SearchSongRow(song, album, s1, s2, s, style, coerceIn, areEqual, playing, onClick)
    }
}
