@file:JvmName("PlayerScreenKt")

package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.melvo.data.Album
import plan.jiyiho.cn.melvo.data.CoverSpec
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.adaptive.MvWindowInfo

// Content of the cover/lyric switch: side by side on wide windows, otherwise either the
// lyrics or the cover depending on the animated target state.
@Composable
private fun AnimatedContentScope.PlayerScreenAnimatedContent(
    info: MvWindowInfo,
    lines: List<LrcLine>,
    song: Song,
    album: Album,
    coverActive: Boolean,
    onCovers: (Rect) -> Unit,
    lyricsOpen: Boolean,
    coverExpanded: MutableState<Boolean>,
    app: State<AppData>,
    showLyrics: MutableState<Boolean>,
    player: State<PlayerState>,
    lyricSearchText: MutableState<String?>,
    showLrcSearch: MutableState<Boolean>,
    lrcQuery: MutableState<String>,
    lrcCandidates: MutableState<List<LrcLibrary.Candidate>>,
    lrcError: MutableState<String>,
    lrcSearching: MutableState<Boolean>,
    lyricOnly: Boolean
) {
    if (info.wideContent) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            // Both panes have weight 1f, so they split the width left after the spacer evenly. For
            // example, 800dp with a 16dp spacer gives 392dp each.
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                contentAlignment = Alignment.TopStart) {
                // Tapping the cover toggles expansion only while lyrics are closed and the screen
                // is not lyric-only. Otherwise the tap does nothing. The lambda is rebuilt
                // whenever either flag or the state holder changes.
                val onCover = remember(lyricsOpen, lyricOnly, coverExpanded) {
                    {
                        if (!lyricsOpen && !lyricOnly) {
                            coverExpanded.value = !coverExpanded.value
                        }
                    }
                }
                // The cast throws if album is not a CoverSpec.
                CoverStage(Modifier.fillMaxSize(), album as CoverSpec, coverActive, onCovers, onCover)
            }
            // The gap between panes is 28dp in the pad shell and 16dp otherwise.
            Spacer(modifier = Modifier.width((if (info.padShell) 28 else 16).dp))
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                contentAlignment = Alignment.TopStart) {
                val lyricView = app.value.settings.lyricView
                val lyricsShown = showLyrics.value
                val posSec = player.value.posSec
                val playing = player.value.playing
                val onSeek = remember<(Int) -> Unit> { { pos -> PlayerController.seek(pos) } }
                val onSearchCurrent = remember {
                    {
                        lyricSearchText.value = null
                        showLrcSearch.value = true
                    }
                }
                // Keyed on song, so the search always starts from the song currently shown.
                val onSearch = remember(song) {
                    { openLrcSearch(song, lrcQuery, lrcCandidates, lrcError, lrcSearching) }
                }
                LyricStage(
                    Modifier.fillMaxSize(),
                    lines,
                    lyricView,
                    lyricsShown,
                    posSec,
                    playing,
                    onSeek,
                    onSearchCurrent,
                    onSearch)
            }
        }
    } else if (lyricOnly) {
        val lyricView = app.value.settings.lyricView
        val lyricsShown = showLyrics.value
        val posSec = player.value.posSec
        val playing = player.value.playing
        val onSeek = remember<(Int) -> Unit> { { pos -> PlayerController.seek(pos) } }
        val onSearchCurrent = remember {
            {
                lyricSearchText.value = null
                showLrcSearch.value = true
            }
        }
        val onSearch = remember(song) {
            { openLrcSearch(song, lrcQuery, lrcCandidates, lrcError, lrcSearching) }
        }
        LyricStage(
            Modifier.fillMaxSize(),
            lines,
            lyricView,
            lyricsShown,
            posSec,
            playing,
            onSeek,
            onSearchCurrent,
            onSearch)
    } else {
        // On narrow windows a cover tap only expands the cover and never collapses it. Collapsing
        // has to happen elsewhere.
        val onCover = remember(lyricsOpen, coverExpanded) {
            {
                if (!lyricsOpen) {
                    coverExpanded.value = true
                }
            }
        }
        CoverStage(Modifier.fillMaxSize(), album as CoverSpec, coverActive, onCovers, onCover)
    }
}

private fun onAlbumClick(onTap: Function2<String?, String, Unit>, song: Song) {
    onTap("album", song.albumId)
}

private fun onArtistClick(onTap: Function2<String?, String, Unit>, song: Song) {
    // The artist key comes from MelvoStore.artistOf rather than from a field on song.
    onTap("artist", MelvoStore.artistOf(song))
}

private fun onAlbumTextClick(onTap: Function2<String?, String, Unit>, song: Song) {
    onTap("album", song.albumId)
}

private fun onLikeClick(song: Song, scope: CoroutineScope, likeAnim: Animatable<Float, AnimationVector1D>) {
    MelvoStore.toggleLike(song.id)
    scope.launch {
        // Snapping to 0 restarts the like animation from the start, even if an earlier run is
        // still in progress.
        likeAnim.snapTo(0f)
        likeAnim.animateTo(1f)
    }
}

private fun onBottomActClick(active: Boolean, tab: MutableState<Int>) {
    // Tab index 0 is the lyric action, 1 the queue, anything else the tune panel.
    val act = when (tab.value) {
        0 -> "lyric"
        1 -> "queue"
        else -> "tune"
    }
    // Passes the inverse of the current state, so each click flips the chosen action on or off.
    MelvoStore.setBottomAct(act, !active)
}

private fun onQueueClick(lyricsOpen: Boolean, onToggle: Function0<Unit>, onTap: MutableState<Int>) {
    // While lyrics are open, the queue button sets the tab to 2 instead of calling onToggle.
    if (lyricsOpen) {
        onTap.value = 2
    } else {
        onToggle.invoke()
    }
}
