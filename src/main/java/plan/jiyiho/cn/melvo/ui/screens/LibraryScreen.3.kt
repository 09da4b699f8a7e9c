package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.components.MvActionRow
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

// This file is an excerpt: part 3 of 8 of the top-level declarations of the library screen.
// It covers the library content shown in the animated area and the song action sheet.
// Members used here that other parts declare:
// private fun currentTab(tabState: MutableIntState): Int
// private fun currentSort(sortState: MutableIntState): Int
// private fun currentPlayerState(playerState: State<PlayerState>): PlayerState
// private fun setSortMenuOpen(flag: MutableState<Boolean>, value: Boolean)
// private fun setSheetOpen(flag: MutableState<Boolean>, value: Boolean)
// private fun setPlaylistPickerOpen(flag: MutableState<Boolean>, value: Boolean)
// private fun setBarBounds(state: MutableState<Rect>, rect: Rect)
// private fun setPendingSongs(state: MutableState<List<String>>, list: List<String>)
// @Composable private fun LibBar(title: String, queue: List<String>, playState: Int, onPlay: () -> Unit, sortLabel: String?, onSort: (() -> Unit)?, onBarBounds: (Rect) -> Unit)
// ── state ────────────────────────────────────────────────────────────

/** 曲库排序选项（顺序与下标一一对应） */
private val SORT_OPTIONS = listOf("最近添加", "歌曲名称", "艺术家", "专辑", "播放次数")

// ── containers ───────────────────────────────────────────────────────

/** 曲库动画区的内容：顶栏带「排序」/「播放」。 */
@Composable
private fun LibraryContent(
    title: String,
    queue: List<String>,
    isCurrent: Boolean,
    playQueue: List<String>?,
    onPlayList: (List<String>, Int, String) -> Unit,
    sourceName: String,
    playerState: State<PlayerState>,
    tabState: MutableIntState,
    sortState: MutableIntState,
    sortMenuOpen: MutableState<Boolean>,
    barBounds: MutableState<Rect>,
) {
    val ps = currentPlayerState(playerState)
    // The play-state codes are 0 (not current), 1 (current and playing) and 2 (current and
    // paused). Another list that is playing still gives 0.
    val playState = when {
        !isCurrent -> 0                     // ▶ —— 能播放
        ps.playing -> 1                     // Ⅱ —— 点暂停
        else -> 2                           // ▶ —— 点恢复
    }
    // When this list is not the current one, a null or empty playQueue makes the button do
    // nothing. Otherwise playback starts from index 0.
    val play: () -> Unit = {
        if (isCurrent) PlayerController.togglePlay()
        else if (playQueue?.isNotEmpty() == true) onPlayList(playQueue, 0, sourceName)
    }
    // 排序按钮仅在 tab 0 显示
    val sortLabel = if (currentTab(tabState) == 0) SORT_OPTIONS[currentSort(sortState)] else null
    // This is null exactly when sortLabel is null, so sorting is only offered on tab 0.
    val onSort: (() -> Unit)? = if (currentTab(tabState) == 0) {
        { setSortMenuOpen(sortMenuOpen, true) }
    } else {
        null
    }
    LibBar(
        title, queue, playState, play,
        sortLabel = sortLabel, onSort = onSort,
        onBarBounds = { setBarBounds(barBounds, it) },
    )
}

// ── song bottom sheet ────────────────────────────────────────────────

/** 四动作底部抽屉：播放 / 收藏 / 加入歌单 / 详情。 */
@Composable
private fun ColumnScope.SongSheet(
    song: Song?,
    palette: MelvoPalette,
    queue: List<String>,
    onPlayList: (List<String>, Int, String) -> Unit,
    onOpenAlbum: (kind: String, id: String) -> Unit,
    sheetOpen: MutableState<Boolean>,
    pendingSongs: MutableState<List<String>>,
    playlistPickerOpen: MutableState<Boolean>,
) {
    // With no song selected the sheet shows nothing at all.
    if (song == null) return
    val id = song.id
    Text(
        song.name, style = MvText.title, color = palette.onSurface,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(top = Dim.gap, bottom = 6.dp),
    )

    MvActionRow("播放", onClick = { playSongFromQueue(queue, id, onPlayList, sheetOpen) })
    // The label comes from song.liked at composition time. The tap toggles that state and closes
    // the sheet.
    MvActionRow(if (song.liked) "取消收藏" else "收藏", onClick = {
        MelvoStore.toggleLike(id)
        setSheetOpen(sheetOpen, false)
    })
    MvActionRow("加入歌单", onClick = {
        // 先把歌曲交给 pendingSongs 并打开歌单选择抽屉，再关闭本抽屉
        setPendingSongs(pendingSongs, listOf(id))
        setPlaylistPickerOpen(playlistPickerOpen, true)
        setSheetOpen(sheetOpen, false)
    })
    // "Details" opens the song's album page with the "album" kind, not a song page.
    MvActionRow("详情", onClick = { openSongAlbum(onOpenAlbum, song, sheetOpen) })

    Spacer(Modifier.height(Dim.gap))
}

// ── sheet helpers ────────────────────────────────────────────────────

private fun playSongFromQueue(
    queue: List<String>,
    id: String,
    onPlayList: (List<String>, Int, String) -> Unit,
    sheetOpen: MutableState<Boolean>,
) {
    // indexOf takes the first match, so a song listed twice always plays from its first position.
    // If the id is not in the queue, the sheet still closes but nothing plays.
    val idx = queue.indexOf(id)
    setSheetOpen(sheetOpen, false)
    // The source name here is always "曲库", whatever sourceName the library bar uses.
    if (idx >= 0) onPlayList(queue, idx, "曲库")
}

private fun openSongAlbum(
    onOpenAlbum: (kind: String, id: String) -> Unit,
    song: Song,
    sheetOpen: MutableState<Boolean>,
) {
    // The sheet is closed before the album is opened.
    setSheetOpen(sheetOpen, false)
    onOpenAlbum("album", song.albumId)
}
