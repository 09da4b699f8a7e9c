package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import plan.jiyiho.cn.melvo.data.CoverSpec
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.BuiltIns
import plan.jiyiho.cn.melvo.data.Playlist
import plan.jiyiho.cn.melvo.ui.adaptive.rememberMvWindow
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.components.MvGlassPill
import plan.jiyiho.cn.melvo.ui.components.MvInputDialog
import plan.jiyiho.cn.melvo.ui.components.MvActionRow
import plan.jiyiho.cn.melvo.ui.components.MvDialog
import plan.jiyiho.cn.melvo.ui.components.MvDialogBody
import plan.jiyiho.cn.melvo.ui.components.MvDialogButtons
import plan.jiyiho.cn.melvo.ui.components.MvDialogTitle
import plan.jiyiho.cn.melvo.ui.components.MvSheet
import plan.jiyiho.cn.melvo.ui.motion.MvShared
import plan.jiyiho.cn.melvo.ui.motion.mvSharedSrc
import plan.jiyiho.cn.melvo.ui.motion.rememberMorphAnchor
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.ui.adaptive.MvWindowInfo

/*
 * Renders the playlists tab: a header with a pill that opens the create dialog, then a grid
 * holding an optional smart-lists block, the user's playlists (or an empty hint), plus a
 * long-press action sheet and dialogs to create, rename and delete. All data is read from
 * MelvoStore.state, collected as Compose state. Every change is made through a MelvoStore call,
 * and the screen then recomposes from the new state. A long-press stores the playlist id and opens
 * the sheet; the sheet's actions copy that id into renameId or deleteId before hiding themselves,
 * so each dialog acts on its own id. Cards and smart rows arm a morph anchor before calling their
 * navigation callback.
 */



/**
 * Opening a playlist passes its id to onOpenPlaylist, while the smart rows call onOpenDetail with
 * a route key ("favorites", "history" or "loved") and an empty id.
 */
@Composable
fun PlaylistsScreen(
    bottomPadding: Dp,
    onOpenPlaylist: (String) -> Unit,
    onOpenDetail: (route: String, id: String) -> Unit,
    onPlaySongs: (List<String>, Int, String) -> Unit
) {
    val palette = LocalMelvoPalette.current
    // Every store emission recomposes the screen and recomputes the derived lists below, except
    // the remembered dailyMixSongs.
    val state by MelvoStore.state.collectAsState()
    var createVisible by remember { mutableStateOf(false) }
    // Visibility flags and target ids are kept apart: hiding a sheet or dialog clears only its
    // flag, so the id still holds the last target until another action overwrites it.
    var longPressId by remember { mutableStateOf("") }
    var sheetVisible by remember { mutableStateOf(false) }
    var renameId by remember { mutableStateOf("") }
    var renameVisible by remember { mutableStateOf(false) }
    var deleteId by remember { mutableStateOf("") }
    var deleteVisible by remember { mutableStateOf(false) }
    // Liked ids keep the store's song order; the first one supplies the favorites row subtitle.
    val likedSongs = state.songs.filter { it.liked }.map { it.id }
    // History ids are resolved to songs, and any id with no matching song is dropped, so the count
    // can be lower than state.history.size.
    val historySongs = state.history.mapNotNull { MelvoStore.song(it) }
    // lovedSongs receives the whole state but is cached only on songs and history, so changes to
    // other state fields do not recompute it.
    val dailyMixSongs = remember(state.songs, state.history) {
        MelvoStore.lovedSongs(state)
    }
    Column(Modifier.fillMaxSize().background(palette.background)) {
        Row(
            Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = Dim.margin, vertical = Dim.gapSm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted title takes the remaining width, which pushes the pill to the row's
            // end.
            Text("歌单", color = palette.onSurface, style = MvText.hero, modifier = Modifier.weight(1f))
            NewPlaylistPill(onClick = { createVisible = true })
        }
        // Column count comes from the window helper; the full-span items below fill a whole row
        // whatever that count is, and bottomPadding is content padding so the last row can scroll
        // clear of it.
        LazyVerticalGrid(
            columns = GridCells.Fixed(rememberMvWindow().gridColumns),
            contentPadding = PaddingValues(
                start = Dim.margin,
                end = Dim.margin,
                bottom = bottomPadding
            ),
            verticalArrangement = Arrangement.spacedBy(Dim.gapLg),
            horizontalArrangement = Arrangement.spacedBy(Dim.gap),
            modifier = Modifier.fillMaxWidth().weight(1f)
        ) {
            // The smart block appears only if at least one list has songs; each row then checks
            // its own list.
            if (likedSongs.isNotEmpty() || historySongs.isNotEmpty() || dailyMixSongs.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(Modifier.padding(bottom = Dim.gapSm)) {
                        Text("智能列表", color = palette.onSurface, style = MvText.title)
                        Spacer(Modifier.height(8.dp))
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(palette.surface)
                        ) {
                            if (likedSongs.isNotEmpty()) {
                                SmartListRow(
                                    icon = Icons.Outlined.FavoriteBorder,
                                    title = "我的收藏",
                                    subtitle = MelvoStore.song(likedSongs.first())?.let {
                                        it.name + " · " + MelvoStore.artistOf(it)
                                    } ?: "",
                                    count = likedSongs.size,
                                    onClick = { onOpenDetail("favorites", "") }
                                )
                            }
                            if (historySongs.isNotEmpty()) {
                                // A divider is drawn above a row only when an earlier row is
                                // shown, so there is never a leading divider; with only history
                                // and loved present, history has none and loved gets one.
                                if (likedSongs.isNotEmpty()) {
                                    Box(
                                        Modifier
                                            .padding(horizontal = 14.dp)
                                            .fillMaxWidth()
                                            .height(1.dp)
                                            .background(palette.divider)
                                    )
                                }
                                SmartListRow(
                                    icon = MvIcons.Outlined.history,
                                    title = "最近播放",
                                    subtitle = historySongs.take(3).joinToString(" · ") { it.name },
                                    count = historySongs.size,
                                    tracked = true,
                                    onClick = { onOpenDetail("history", "") }
                                )
                            }
                            if (dailyMixSongs.isNotEmpty()) {
                                if (likedSongs.isNotEmpty() || historySongs.isNotEmpty()) {
                                    Box(
                                        Modifier
                                            .padding(horizontal = 14.dp)
                                            .fillMaxWidth()
                                            .height(1.dp)
                                            .background(palette.divider)
                                    )
                                }
                                SmartListRow(
                                    icon = MvIcons.Outlined.headset,
                                    title = "爱不释耳",
                                    subtitle = dailyMixSongs.first().name + " · " + MelvoStore.artistOf(
                                        dailyMixSongs.first()
                                    ),
                                    count = dailyMixSongs.size,
                                    onClick = { onOpenDetail("loved", "") }
                                )
                            }
                        }
                    }
                }
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text("我的歌单", color = palette.onSurface, style = MvText.title)
            }
            // Tap opens the playlist; long-press records its id and shows the action sheet.
            itemsIndexed(state.playlists) { _, playlist ->
                PlaylistCard(
                    playlist = playlist,
                    onClick = { onOpenPlaylist(playlist.id) },
                    onLongClick = {
                        longPressId = playlist.id
                        sheetVisible = true
                    }
                )
            }
            // With no playlists, the hint spans the row directly under the section title.
            if (state.playlists.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }, content = ComposableSingletonsPlaylistsScreen.noPlaylists)
            }
        }
    }

    // Looked up on each recomposition; if the playlist was removed, the sheet renders no content.
    val menuPlaylist = state.playlists.firstOrNull { it.id == longPressId }
    MvSheet(onDismiss = { sheetVisible = false }, open = sheetVisible) {
        if (menuPlaylist != null) {
            Text(
                menuPlaylist.name,
                color = palette.onSurface,
                style = MvText.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = Dim.gap, bottom = 6.dp)
            )
            MvActionRow(
                label = "重命名",
                onClick = {
                    renameId = longPressId
                    renameVisible = true
                    sheetVisible = false
                }
            )
            MvActionRow(
                label = "删除",
                isError = true,
                onClick = {
                    deleteId = longPressId
                    deleteVisible = true
                    sheetVisible = false
                }
            )
            Spacer(Modifier.height(Dim.gap))
        }
    }

    // Creation receives the typed name and the chosen palette index, then hides the dialog.
    NewPlaylistDialog(
        visible = createVisible,
        onDismiss = { createVisible = false },
        onCreate = { name, seed ->
            MelvoStore.createPlaylist(name, seed)
            createVisible = false
        }
    )

    // The name is prefilled from the current playlist; an id that no longer matches gives an empty
    // field.
    val renameTarget = state.playlists.firstOrNull { it.id == renameId }
    MvInputDialog(
        title = "重命名歌单",
        initial = renameTarget?.name ?: "",
        placeholder = "歌单名称",
        onConfirm = { name ->
            MelvoStore.renamePlaylist(renameId, name)
            renameVisible = false
        },
        onDismiss = { renameVisible = false },
        open = renameVisible
    )

    MvDialog(onDismissRequest = { deleteVisible = false }, open = deleteVisible) {
        MvDialogTitle("删除歌单")
        MvDialogBody("删除歌单不会删除歌曲文件。")
        MvDialogButtons(
            confirmText = "删除",
            danger = true,
            onCancel = { deleteVisible = false },
            onConfirm = {
                MelvoStore.deletePlaylist(deleteId)
                deleteVisible = false
            }
        )
    }
}

/**
 * Grid tile: a square cover with up to three album thumbnails, then the name and song count; tap
 * starts a shared-element morph, long-press is passed through.
 */
@Composable
private fun PlaylistCard(
    playlist: Playlist,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    val palette = LocalMelvoPalette.current
    // The anchor's tracking modifier is applied to the whole card; on tap it is armed and
    // MvShared.begin is called before onClick, so the transition is set up before navigation runs.
    val anchor = rememberMorphAnchor()
    // These ids link the elements marked with mvSharedSrc below to the ones passed to
    // MvShared.begin.
    val coverId = MvShared.playlistCover(playlist.id)
    val titleId = MvShared.playlistTitle(playlist.id)
    Column(
        Modifier
            .fillMaxWidth()
            .then(anchor.track)
            .combinedClickable(
                onClick = {
                    anchor.arm()
                    MvShared.begin(
                        MvShared.cover(coverId, cornerFrom = 14.dp, cornerTo = 18.dp) { r ->
                            Cover(playlist, Modifier.fillMaxSize(), r)
                        },
                        MvShared.text(titleId) {
                            // The morphing title uses the playerTitle style, while the tile label
                            // below uses item.
                            Text(
                                playlist.name,
                                color = palette.onSurface,
                                style = MvText.playerTitle,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    )
                    onClick()
                },
                onLongClick = onLongClick
            )
    ) {
        // The 14.dp clip matches the radius passed to Cover and the cover morph's starting radius.
        Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(14.dp)).mvSharedSrc(coverId)) {
            Cover(playlist, Modifier.fillMaxSize(), 14.dp)
            // Album covers of the first three songs, shown as small thumbnails
            val covers = playlist.songIds.take(3).mapNotNull { MelvoStore.song(it) }.map { MelvoStore.albumOf(it) }
            // Song ids that do not resolve are dropped, so a tile can show fewer than three
            // thumbnails, and none when nothing resolves.
            if (covers.isNotEmpty()) {
                Row(
                    Modifier.align(Alignment.BottomStart).padding(start = 8.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each thumbnail is a 14.dp square clipped at 4.dp, with a half-transparent
                    // white 1.dp border.
                    covers.forEach { album ->
                        Box(
                            Modifier
                                .size(14.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .border(1.dp, Color.White.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                        ) {
                            Cover(album, Modifier.fillMaxSize(), 4.dp)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            playlist.name,
            color = palette.onSurface,
            style = MvText.item,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.mvSharedSrc(titleId)
        )
        Spacer(Modifier.height(2.dp))
        // The count is the raw songIds size, including ids that would not resolve to a song.
        Text("${playlist.songIds.size} 首", color = palette.secondary, style = MvText.meta)
    }
}

@Composable
private fun NewPlaylistPill(onClick: () -> Unit) {
    val palette = LocalMelvoPalette.current
    // Colours are inverted: onSurface at 72% alpha fills the pill and the icon and label use the
    // background colour.
    MvGlassPill(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        backgroundColor = palette.onSurface.copy(alpha = 0.72f),
        borderColor = Color(0x42FFFFFF)
    ) {
        Row(
            Modifier.padding(start = 10.dp, top = 7.dp, end = 14.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description; the label beside it carries the meaning.
            Icon(
                Icons.Outlined.Add,
                null,
                Modifier.size(14.dp),
                tint = palette.background
            )
            Spacer(Modifier.width(5.dp))
            Text(
                "新建",
                color = palette.background,
                style = MvText.caption.copy(fontWeight = FontWeight.SemiBold)
            )
        }
    }
}

/**
 * One smart-list entry: icon tile, title, optional subtitle and a right-aligned song count;
 * clicking arms the anchor and then runs onClick.
 */
@Composable
private fun SmartListRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    count: Int,
    tracked: Boolean = false,
    onClick: () -> Unit
) {
    val palette = LocalMelvoPalette.current
    val anchor = rememberMorphAnchor()
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (tracked) anchor.track else Modifier)
            .clickable {
                // arm() runs before onClick, the same order PlaylistCard uses before it navigates.
                anchor.arm()
                onClick()
            }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(palette.divider),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, Modifier.size(22.dp), tint = palette.onSurface)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = palette.onSurface,
                style = MvText.item,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // An empty subtitle leaves out both the spacer and the text, so the title sits alone
            // and is centred vertically.
            if (subtitle.isNotEmpty()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    subtitle,
                    color = palette.secondary,
                    style = MvText.meta,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The count sits after the weighted column, so it always stays at the row's end.
        Text("$count 首", color = palette.secondary, style = MvText.meta)
    }
}

/**
 * Wraps MvInputDialog with a row of cover colour swatches; the selected swatch index is handed to
 * onCreate as seed.
 */
@Composable
private fun NewPlaylistDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    onCreate: (name: String, seed: Int) -> Unit
) {
    // seed starts at 0 and is remembered here; since this dialog is composed whether visible or
    // not, the last choice persists after dismissing and reopening.
    var seed by remember { mutableStateOf(0) }
    MvInputDialog(
        title = "新建歌单",
        initial = "",
        placeholder = "歌单名称",
        open = visible,
        onDismiss = onDismiss,
        onConfirm = { name -> onCreate(name, seed) },
        content = {
            val palettes = BuiltIns.coverPalettes.take(8)
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each pair supplies the two colours of a swatch; tapping one sets seed to its
                // index, which marks it selected.
                palettes.forEachIndexed { i, pair ->
                    CoverChoice(pair.first, pair.second, selected = i == seed) { seed = i }
                }
            }
        }
    )
}

@Composable
private fun CoverChoice(c1: Int, c2: Int, selected: Boolean, onClick: () -> Unit) {
    val palette = LocalMelvoPalette.current
    // An anonymous CoverSpec with style 0 is built from the two colours and kept until either
    // colour changes.
    val spec = remember(c1, c2) {
        object : CoverSpec {
            override val c1 = c1
            override val c2 = c2
            override val style = 0
        }
    }
    // Border width moves between 1.dp and 2.dp over 160 ms when the selection changes.
    val border by animateDpAsState(
        if (selected) 2.dp else 1.dp,
        tween(160),
        label = "coverChoiceW"
    )
    // The border colour fades between divider and accent over the same 160 ms, so width and colour
    // change together.
    val borderColor by animateColorAsState(
        if (selected) palette.accent else palette.divider,
        tween(160),
        label = "coverChoiceB"
    )
    Box(
        Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(border, borderColor, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // The 9.dp radius is inside the 10.dp clip, so the cover's corners do not show past the
        // rounded border.
        Cover(spec, Modifier.fillMaxSize(), 9.dp)
    }
}

/**
 * 点歌单封面：先启动封面与标题的共享过渡，再打开歌单详情。
 */
class PlaylistCardAction(
    private val coverId: String,
    private val titleId: String,
    private val onOpenPlaylist: (String) -> Unit,
    private val pl: Playlist,
    private val pal: MelvoPalette,
) : () -> Unit {
    override fun invoke() {
        // Order matters: the shared transition for cover and title is started before
        // onOpenPlaylist opens the detail screen.
        MvShared.begin(
            MvShared.cover(coverId, Dim.coverRadius, 18.dp) { m -> Cover(pl, Modifier.fillMaxSize(), m) },
            MvShared.text(titleId) {
                // The title is limited to one line with an ellipsis, so a long playlist name never
                // wraps.
                Text(pl.name, color = pal.onSurface, style = MvText.playerTitle,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
        )
        // Only pl.id is handed on, not the Playlist itself.
        onOpenPlaylist(pl.id)
    }
}

/** Content-type factory for the playlist grid: every card has a null content type. */
class PlaylistGridContentType(
    private val items: List<Playlist>,
) : (Int) -> Any? {
    /**
     * The lookup still throws for an out-of-range i. The result is always null.
     */
    override fun invoke(i: Int): Any? = items[i].let { null }
}

/**
 * Item factory for the playlist grid: renders a [PlaylistCard] whose click opens the
 * playlist and whose menu action records the playlist id and opens the menu.
 */
class PlaylistGridItem(
    private val items: List<Playlist>,
    private val onOpenPlaylist: (String) -> Unit,
    private val menuPlId: MutableState<String>,
    private val menuOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        val playlist = items[i]
        // Keyed on both the callback and the playlist, so a new callback or playlist builds a
        // fresh lambda.
        val onOpen = remember(onOpenPlaylist, playlist) { { onOpenPlaylist(playlist.id) } }
        val onMenu = remember(playlist) {
            {
                // The id is written before the menu opens, so the open menu finds its playlist.
                menuPlId.value = playlist.id
                menuOpen.value = true
            }
        }
        PlaylistCard(playlist, onOpen, onMenu)
    }
}

/** Key factory for the playlist grid: passes the index and its playlist to [key]. */
class PlaylistGridKey(
    private val key: (Int, Playlist) -> Any,
    private val items: List<Playlist>,
) : (Int) -> Any {
    /**
     * Throws if i is outside items.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}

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

/**
 * The Home playlist rail item at [index]: a square cover tile over a one-line
 * title, each tagged with the playlist's shared cover and title keys.
 */
private class PlaylistItemContent(
    private val items: List<Playlist>,
    private val winInfo: MvWindowInfo,
    private val palette: MelvoPalette,
    private val onOpenPlaylist: (Playlist) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; otherwise this throws.
        val p = items[index]
        // Both keys come only from the playlist id, so items sharing an id share keys.
        val coverKey = MvShared.playlistCover(p.id)
        val titleKey = MvShared.playlistTitle(p.id)
        // One size drives both the column width and the cover, so the tile stays square (108dp
        // wide, 84dp otherwise) and the title is limited to the same width.
        val tile = if (winInfo.wideContent) 108.dp else 84.dp
        // The clip comes before clickable so the press ripple stays inside the rounded corners
        // instead of filling the square bounds.
        Column(
            Modifier
                .width(tile)
                .clip(RoundedCornerShape(Dim.coverRadius))
                .clickable { PlaylistCardAction(coverKey, titleKey, { onOpenPlaylist(p) }, p, palette)() },
        ) {
            Cover(p, cornerRadius = Dim.coverRadius, modifier = Modifier.size(tile).mvSharedSrc(coverKey))
            Spacer(Modifier.height(6.dp))
            Text(
                p.name,
                color = palette.onSurface,
                style = MvText.item.copy(fontSize = 12.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.mvSharedSrc(titleKey),
            )
        }
    }
}

/** 歌单歌曲的 contentType:统一为 null。 */
private class PlaylistItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * items[i] is read only for its bounds check, and the result is always null, so every row
     * shares one content type.
     */
    override fun invoke(i: Int): Any? = items[i].let { null }
}

/** 歌单歌曲的 key:按下标取出元素，连同下标交给 key 函数。 */
private class PlaylistItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        // This throws if i is outside items, and the key function receives both the index and the
        // element.
        val item = items[i]
        return key(i, item)
    }
}
