package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.ui.theme.MvMotion

@Composable
private fun libraryTabContent(
    songs: List<Song>,
    songIds: List<String>,
    dockH: Float,
    dockBgH: Float,
    listState: LazyListState,
    playIds: (List<String>, Int, String) -> Unit,
    gridState: LazyGridState,
    goAlbum: (String, String) -> Unit,
    artistsState: LazyListState,
    foldersState: LazyListState,
    genresGridState: LazyGridState,
    selectMode: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    playerState: State<PlayerState>,
    sheetSong: MutableState<String?>,
    showAddSheet: MutableState<Boolean>,
    sc: AnimatedContentScope,
    tab: Int
) {
    when (tab) {
        // The first long press enters select mode with only that id, dropping any earlier
        // selection; later presses toggle it.
        0 -> SongsTab(
            Modifier.fillMaxSize(), songs, songIds, dockH, dockBgH,
            selectMode = selectMode.value, selected = selected.value,
            currentId = playerState.value.songId,
            listState = listState,
            onPlaySong = { id -> onSongPick(songIds, playIds, selectMode, selected, id) },
            onSelect = { id ->
                if (!selectMode.value) { selectMode.value = true; selected.value = setOf(id) }
                else selected.value = if (selected.value.contains(id)) selected.value - id
                else selected.value + id
            },
            onMore = { id -> sheetSong.value = id; showAddSheet.value = true }
        )
        // Any tab value other than 0–3, including negatives, shows genres.
        1 -> AlbumsTab(Modifier.fillMaxSize(), gridState, dockH, dockBgH, onOpenAlbum = goAlbum)
        2 -> ArtistsTab(Modifier.fillMaxSize(), artistsState, dockH, dockBgH, onOpenArtist = goAlbum)
        3 -> FoldersTab(Modifier.fillMaxSize(), foldersState, dockH, dockBgH, onOpenFolder = goAlbum)
        else -> GenresTab(Modifier.fillMaxSize(), genresGridState, dockH, dockBgH, onOpenGenre = goAlbum)
    }
}

/** 点歌：多选模式下勾选（且不播放），否则从当前序列定位播放 */
private fun onSongPick(
    songIds: List<String>,
    playIds: (List<String>, Int, String) -> Unit,
    selectMode: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    id: String
) {
    // In select mode a tap toggles membership and never starts playback.
    if (selectMode.value) {
        selected.value = if (selected.value.contains(id)) selected.value - id else selected.value + id
    } else {
        val idx = songIds.indexOf(id)
        // An id missing from songIds plays nothing.
        if (idx >= 0) playIds(songIds, idx, "曲库")
    }
}

@Composable
private fun libraryBar(
    songs: List<String>,
    playIds: (List<String>, Int, String) -> Unit,
    songIds: List<String>?,
    selMode: MutableIntState,
    selectMode: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    playlistsState: MutableState<List<String>>,
    showPlaylistPicker: MutableState<Boolean>,
    playerState: State<PlayerState>,
    qid: String,
    qname: String,
    startSel: MutableIntState,
    longRect: MutableState<Rect?>,
    barHeightPx: MutableState<Int>,
    BoxScope: BoxScope,
) {
    // The selection bar replaces the animated bar only while the songs sub-mode (0) is active and
    // select mode is on; the early return skips the queue check and animation.
    if (selMode.intValue == 0 && selectMode.value) {
        // Play all and Add filter `songs` instead of the selected set, so the result keeps library
        // order. Favourite only likes songs currently unliked, because toggleLike would unlike the
        // rest; ids with no stored song are skipped. Add leaves select mode open.
        SelBar(
            count = selected.value.size,
            onCancel = { selectMode.value = false; selected.value = emptySet() },
            onPlayAll = {
                val ordered = songs.filter { selected.value.contains(it) }
                if (ordered.isNotEmpty()) playIds(ordered, 0, "曲库·歌曲")
                selectMode.value = false; selected.value = emptySet()
            },
            onFav = {
                selected.value.forEach { id -> if (MelvoStore.song(id)?.liked == false) MelvoStore.toggleLike(id) }
                selectMode.value = false; selected.value = emptySet()
            },
            onAdd = {
                playlistsState.value = songs.filter { selected.value.contains(it) }; showPlaylistPicker.value = true
            }
        )
        return
    }
    // Order is ignored: queue [b, a] counts as current for songIds [a, b]. Null or empty songIds,
    // or no song playing, gives false.
    val isQueueCurrent = !songIds.isNullOrEmpty() && playerState.value.songId != null &&
            playerState.value.queue.size == songIds.size && playerState.value.queue.toSet() == songIds.toSet()
    // Keyed on selMode, so switching sub-mode swaps the bar: it enters in 240 ms from 0.94 scale
    // and exits in 150 ms to 0.96 scale.
    AnimatedContent(
        targetState = selMode.intValue,
        transitionSpec = {
            (fadeIn(tween(240, easing = MvMotion.enter)) +
                scaleIn(tween(240, easing = MvMotion.enter), initialScale = 0.94f)) togetherWith
                    (fadeOut(tween(150, easing = MvMotion.exit)) +
                            scaleOut(tween(150, easing = MvMotion.exit), targetScale = 0.96f))
        },
        label = "libBar"
    ) { m -> barContent(
            sub = m,
            curName = qname,
            curReason = qid,
            isQueueCurrent = isQueueCurrent,
            songIds = songIds,
            playIds = playIds,
            selMode = selMode,
            playerState = playerState,
            startSel = startSel,
            longRect = longRect,
            barHeightPx = barHeightPx,
            scope = this
        ) }
}
