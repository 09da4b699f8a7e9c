/*
 * Shows one playlist's detail page, built from the store and player state flows: a header, the
 * cover and title, play-all and shuffle buttons, and an indexed song list. Long-pressing a song
 * stores its index and opens a sheet that removes the song or moves it one place up or down
 * through MelvoStore. The header menu opens the rename and delete dialogs, and deleting also calls
 * onBack. Each overlay is driven by a remembered flag that its own callbacks reset. A private
 * helper class builds another row layout with a duration, a more button and dividers, and reads
 * shared state holders instead of local variables.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.random.Random
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.components.IconBtn
import plan.jiyiho.cn.melvo.ui.components.MvActionRow
import plan.jiyiho.cn.melvo.ui.components.MvDialog
import plan.jiyiho.cn.melvo.ui.components.MvDialogBody
import plan.jiyiho.cn.melvo.ui.components.MvDialogButtons
import plan.jiyiho.cn.melvo.ui.components.MvDialogTitle
import plan.jiyiho.cn.melvo.ui.components.MvEmpty
import plan.jiyiho.cn.melvo.ui.components.MvInputDialog
import plan.jiyiho.cn.melvo.ui.components.MvSheet
import plan.jiyiho.cn.melvo.ui.motion.MvShared
import plan.jiyiho.cn.melvo.ui.motion.mvSharedDst
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import plan.jiyiho.cn.melvo.player.PlayerState
import plan.jiyiho.cn.melvo.data.Playlist
import plan.jiyiho.cn.melvo.ui.components.SongRow
import plan.jiyiho.cn.melvo.ui.components.fmtDur
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette

/** 歌单详情。 */
@Composable
fun PlaylistDetailScreen(
    playlistId: String,
    bottomPadding: Dp,
    onBack: () -> Unit,
    onPlaySongs: (List<String>, Int, String) -> Unit,
) {
    val p = LocalMelvoPalette.current
    val st by MelvoStore.state.collectAsState()
    val player by PlayerController.state.collectAsState()
    // The playlist is looked up again on every recomposition, so an unknown or just-deleted id
    // makes pl null and ids empty; the code below treats that as nothing to show.
    val pl = st.playlists.firstOrNull { it.id == playlistId }
    val ids = pl?.songIds ?: emptyList()

    var menuOpen by remember { mutableStateOf(false) }
    var rename by remember { mutableStateOf(false) }
    var del by remember { mutableStateOf(false) }
    // 长按菜单的目标 index
    var songSheetIndex by remember { mutableStateOf(0) }
    // The target index is kept apart from the open flag, so it stays set after the sheet closes
    // and may point past a list that has since shrunk.
    var songSheetOpen by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .background(p.background)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = Dim.margin - 10.dp, end = Dim.margin, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconBtn(Icons.Outlined.KeyboardArrowLeft, p.onSurface, onClick = onBack)
            Spacer(Modifier.width(4.dp))
            Text("歌单", Modifier.weight(1f), color = p.onSurface, style = MvText.title)
            // The more button only appears when the playlist exists, since rename and delete need
            // a target.
            if (pl != null) {
                IconBtn(Icons.Outlined.MoreVert, p.onSurface, onClick = { menuOpen = true })
            }
        }
        // With no playlist, an empty weighted box fills the remaining height and the Column lambda
        // returns early, so no cover, buttons or list are built; the overlays below still compose,
        // but most of them also check pl.
        if (pl == null) {
            Box(Modifier.fillMaxWidth().weight(1f))
            return@Column
        }

        Column(Modifier.fillMaxWidth().padding(top = Dim.gap), horizontalAlignment = Alignment.CenterHorizontally) {
            // The cover and title are tagged with shared-element keys built from playlistId.
            Cover(pl, Modifier.size(140.dp).mvSharedDst(MvShared.playlistCover(playlistId)), cornerRadius = 18.dp)
            Spacer(Modifier.height(14.dp))
            Text(
                pl.name,
                modifier = Modifier.padding(horizontal = Dim.margin).mvSharedDst(MvShared.playlistTitle(playlistId)),
                color = p.onSurface,
                style = MvText.playerTitle,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            Spacer(Modifier.height(6.dp))
            // The count is ids.size, so it includes ids that MelvoStore.song cannot resolve, even
            // though the list below skips those rows.
            Text("${ids.size} 首 · 创建于 ${pl.created}", color = p.secondary, style = MvText.meta)

            Row(
                Modifier.fillMaxWidth().padding(horizontal = Dim.margin, vertical = Dim.gap),
                horizontalArrangement = Arrangement.spacedBy(Dim.gapSm),
                verticalAlignment = Alignment.Top,
            ) {
                // Play-all starts at index 0, and clickable is disabled on an empty list, so
                // neither button passes an empty list to onPlaySongs.
                Box(
                    Modifier.weight(1f).height(Dim.btn).clip(RoundedCornerShape(12.dp))
                        .background(p.onSurface)
                        .clickable(enabled = ids.isNotEmpty()) { onPlaySongs(ids, 0, pl.name) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("播放全部", color = p.background, style = MvText.button)
                }
                Box(
                    Modifier.weight(1f).height(Dim.btn).clip(RoundedCornerShape(12.dp))
                        .background(p.divider)
                        .clickable(enabled = ids.isNotEmpty()) {
                            // toggleShuffle flips the mode, so it is called only when shuffle is
                            // off; the start index is then random in 0 until ids.size, for example
                            // 0..4 for 5 songs. nextInt needs a positive bound, which the enabled
                            // guard ensures.
                            if (!PlayerController.state.value.shuffle) PlayerController.toggleShuffle()
                            onPlaySongs(ids, Random.nextInt(ids.size), pl.name)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("随机播放", color = p.onSurface, style = MvText.button)
                }
            }
        }

        if (ids.isEmpty()) {
            MvEmpty("这个歌单还是空的")
        } else {
            LazyColumn(
                Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(start = Dim.margin, end = Dim.margin, bottom = bottomPadding),
            ) {
                // Indices come from ids itself, so the index passed to playback and to the song
                // sheet stays correct even when an unresolved id renders no row.
                itemsIndexed(ids) { i, id ->
                    val s = MelvoStore.song(id) ?: return@itemsIndexed
                    // Matching is by song id, so any row whose id equals the current song shows as
                    // playing, and it animates only while the player is playing.
                    val isCurrent = player.songId == id
                    SongRow(
                        s.name, "${MelvoStore.artistOf(s)} · ${MelvoStore.albumOf(s).name}", MelvoStore.albumOf(s),
                        playing = isCurrent,
                        animating = isCurrent && player.playing,
                        onClick = { onPlaySongs(ids, i, pl.name) },
                        onLongClick = {
                            songSheetIndex = i
                            songSheetOpen = true
                        },
                    )
                }
            }
        }
    }

    // The menu closes itself before raising rename or delete, so two overlays never open from one
    // tap.
    MvSheet(open = menuOpen && pl != null, onDismiss = { menuOpen = false }) {
        MvActionRow("重命名", onClick = { menuOpen = false; rename = true })
        MvActionRow("删除歌单", isError = true, onClick = { menuOpen = false; del = true })
        Spacer(Modifier.height(Dim.gap))
    }
    // The empty initial name only applies when pl is null, and in that case open is false anyway.
    MvInputDialog(
        title = "重命名歌单",
        initial = pl?.name ?: "",
        placeholder = "歌单名称",
        open = rename && pl != null,
        onConfirm = { MelvoStore.renamePlaylist(playlistId, it); rename = false },
        onDismiss = { rename = false },
    )
    // Unlike the other overlays, this dialog's open flag does not check pl. Confirming deletes the
    // playlist, clears the flag and then leaves the screen with onBack.
    MvDialog(open = del, onDismissRequest = { del = false }) {
        MvDialogTitle("删除歌单")
        MvDialogBody("删除歌单不会删除歌曲文件。")
        MvDialogButtons("删除", danger = true, onConfirm = {
            MelvoStore.deletePlaylist(playlistId); del = false; onBack()
        }, onCancel = { del = false })
    }
    // 长按歌曲菜单：移出歌单 / 上移 / 下移
    MvSheet(open = songSheetOpen && pl != null, onDismiss = { songSheetOpen = false }) {
        // getOrNull covers an index that is out of range after the list shrank; then the title is
        // blank and removal does nothing.
        val sid = ids.getOrNull(songSheetIndex)
        val s = sid?.let(MelvoStore::song)
        val lastIndex = ids.lastIndex
        Text(
            s?.name ?: "",
            color = p.onSurface,
            style = MvText.title,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.padding(top = Dim.gap, bottom = 6.dp),
        )
        MvActionRow("移出歌单", onClick = {
            if (sid != null) MelvoStore.removeFromPlaylist(playlistId, sid)
            songSheetOpen = false
        })
        // Moving up swaps with the previous slot. For example, index 2 moves to 1. The index > 0
        // check is repeated inside the click as well as in enabled.
        MvActionRow("上移", enabled = songSheetIndex > 0, onClick = {
            if (songSheetIndex > 0) MelvoStore.moveInPlaylist(playlistId, songSheetIndex, songSheetIndex - 1)
            songSheetOpen = false
        })
        // For 4 songs lastIndex is 3, so index 3 is disabled and index 1 moves to 2. The range
        // check also rejects negative indices.
        MvActionRow("下移", enabled = songSheetIndex < lastIndex, onClick = {
            if (songSheetIndex in 0 until lastIndex) MelvoStore.moveInPlaylist(playlistId, songSheetIndex, songSheetIndex + 1)
            songSheetOpen = false
        })
        Spacer(Modifier.height(Dim.gap))
    }
}

/** 歌单歌曲的行内容：歌曲行（时长 + 更多按钮），非末行下加分隔线。 */
private class PlaylistSongItemContent(
    private val items: List<String>,
    private val onPlaySongs: (List<String>, Int, String?) -> Unit,
    private val ids: List<String>,
    private val pl: Playlist,
    private val pal: MelvoPalette,
    private val ps: State<PlayerState>,
    private val rowSheetIdx: MutableState<Int?>,
    private val rowSheetOpen: MutableState<Boolean>,
) {
    /**
     * Index i selects the id from items, but playback receives ids with the same index, so the two
     * lists must line up position by position.
     */
    @Composable
    fun LazyItemScope.Content(i: Int) {
        val s = items[i]
        val m = MelvoStore.song(s) ?: return
            val idx = i
            // The trailing more button writes the row index into rowSheetIdx and sets
            // rowSheetOpen, which is state owned by whoever created these holders. The animating
            // flag follows only the player's playing flag, not whether this row is the current
            // song.
            SongRow(m.name, MelvoStore.artistOf(m), MelvoStore.albumOf(m), playing = m.id == ps.value.songId, animating = ps.value.playing, onClick = { onPlaySongs(ids, idx, pl.name) },
                trailing = {
                    Text(fmtDur(m.durSec), color = pal.secondary, style = MvText.meta)
                    Spacer(Modifier.width(2.dp))
                    IconBtn(Icons.Outlined.MoreVert, pal.secondary, { rowSheetIdx.value = idx; rowSheetOpen.value = true }, size = 40.dp, iconSize = 20.dp)
                })
            // A 1dp divider is drawn below every row except the one at ids.lastIndex; with 3 ids,
            // rows 0 and 1 get one.
            if (i < ids.lastIndex) Box(Modifier.fillMaxWidth().height(1.dp).background(pal.divider))
    }
}
