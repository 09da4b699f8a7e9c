package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.Folder
import plan.jiyiho.cn.melvo.ui.motion.rememberMorphAnchor
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText

/** 文件夹 section item —— 方角 44dp 描边图标块 + 双行标签。 */
private class FolderRowContent(
    private val items: List<Folder>,
    private val onOpenDetail: (String, String) -> Unit,
    private val pal: MelvoPalette,
    private val dataState: State<*>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie in 0..items.lastIndex, or this throws IndexOutOfBoundsException.
        val folder = items[index]
        // One anchor per row, kept across recompositions; the same instance tracks the row and
        // goes to the click action.
        val anchor = rememberMorphAnchor()
        // The click action is remembered on anchor, onOpenDetail and folder, so a new one is built
        // only when one of them changes.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(Dim.rowH)
                    .then(anchor.track)
                    .clickable(
                        onClick = remember(anchor, onOpenDetail, folder) { FolderClickAction(anchor, onOpenDetail, folder) },
                    ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 方角图标容器：divider 底色 + 圆 13dp，居中 22dp 文件夹图标，tint onSurface。
            Box(
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(13.dp)).background(pal.divider),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = MvIcons.Outlined.folder,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = pal.onSurface,
                )
            }
            Spacer(Modifier.width(Dim.gapSm))
            // weight(1f) gives the labels the width left after the icon, gap and count, so long
            // names ellipsize instead of pushing the count out.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    folder.name,
                    style = MvText.item,
                    color = pal.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    friendlyPath(folder.path),
                    style = MvText.meta,
                    color = pal.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Counts songIds as given, duplicates included; 12 ids show as "12 首", none as "0 首".
            Text("${folder.songIds.size} 首", style = MvText.meta, color = pal.secondary)
        }
        // 行间 1dp divider —— 末行不加，区段收尾。
        if (index < folderTabState(dataState).folders.lastIndex) {
            // The bound comes from folderTabState(dataState).folders, not items; with 5 folders,
            // rows 0 to 3 get a divider.
            Box(Modifier.fillMaxWidth().height(1.dp).background(pal.divider))
        }
    }
}
