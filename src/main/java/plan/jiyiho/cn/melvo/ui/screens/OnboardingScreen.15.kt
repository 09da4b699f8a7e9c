package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

@Composable
private fun FolderPage(
    animate: Boolean,
    hero: Modifier,
    showAllFolders: Boolean,
    selDirs: Set<String>,
    onPickFolder: (String) -> Unit,
    onToggleAllFolders: () -> Unit,
    onAddFolder: () -> Unit,
) {
    val p = LocalMelvoPalette.current
    // Every folder that was ever selected stays listed, so deselected ones can animate out
    val seenDirs = remember { mutableStateListOf<String>() }
    // Paths are only ever appended, never removed, so the list keeps first-selection order and
    // grows for the life of this composition; the membership check skips duplicates.
    LaunchedEffect(selDirs) { for (dir in selDirs) if (dir !in seenDirs) seenDirs.add(dir) }
    // widthIn after fillMaxSize caps the column at 560dp on wide screens.
    Column(Modifier.fillMaxSize().widthIn(max = 560.dp).padding(horizontal = 28.dp).padding(top = 70.dp, bottom = 46.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Box(hero, contentAlignment = Alignment.TopStart) {
            // The rise values grow from top to bottom (50, 120, 160, 180, 260); keep that order
            // when inserting elements.
            Box(Modifier.size(64.dp).rise(50, animate)
                .clip(RoundedCornerShape(18.dp)).background(p.surface).border(1.dp, p.divider, RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center) {
                Icon(MvIcons.Outlined.folder, null, Modifier.size(30.dp), tint = p.onSurface)
            }
        }
        Spacer(Modifier.height(26.dp))
        Text("要扫描的文件夹",
            Modifier.rise(120, animate),
            style = TextStyle(color = p.onSurface, fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp))
        Spacer(Modifier.height(10.dp))
        Text("选到你放歌的文件夹",
            Modifier.rise(160, animate),
            style = TextStyle(color = p.secondary, fontSize = 13.sp))
        Spacer(Modifier.height(22.dp))
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AnimatedVisibility(
                visible = showAllFolders,
                enter = fadeIn(tween(240)) + expandVertically(tween(260)),
                exit = fadeOut(tween(160)) + shrinkVertically(tween(240)),
            ) {
                FolderChip("所有文件夹", "设备全部音频",
                    Modifier.rise(180, animate)) { onToggleAllFolders() }
            }
            // Deselected paths stay composed with visible = false so their exit animation can play
            // instead of vanishing at once.
            seenDirs.forEach { path ->
                AnimatedVisibility(
                    visible = path in selDirs,
                    enter = fadeIn(tween(240)) + expandVertically(tween(260)),
                    exit = fadeOut(tween(160)) + shrinkVertically(tween(240)),
                ) {
                    // The longer prefix must be stripped first: "/storage/emulated/0/Music/Pop"
                    // shows as "内部存储/Music/Pop", while stripping "/storage/" first would leave
                    // "emulated/0/Music/Pop". A path that becomes empty, such as
                    // "/storage/emulated/0/", shows "根目录".
                    FolderChip(dirName(path), "内部存储/${path.removePrefix("/storage/emulated/0/").removePrefix("/storage/").trim('/').ifEmpty { "根目录" }}",
                        Modifier.rise(180, animate)) { onPickFolder(path) }
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // Clip comes before background and clickable so both the fill and the touch area are
        // circular; padding comes after clickable so the padded area also responds.
        Row(
            Modifier.rise(260, animate).clip(androidx.compose.foundation.shape.CircleShape)
                .background(p.onSurface).clickable(onClick = onAddFolder).padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(MvIcons.Outlined.folder, null, Modifier.size(18.dp), tint = p.background)
            Spacer(Modifier.width(8.dp))
            Text("添加文件夹", color = p.background, style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
        }
    }
}
