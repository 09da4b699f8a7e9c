package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.components.MvSwitch
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText

@Composable
fun CheckMark(checked: Boolean) {
    val p = LocalMelvoPalette.current
    Box(
        Modifier
            .size(20.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(if (checked) p.onSurface else Color.Transparent)
            .border(
                if (checked) 0.dp else 1.5.dp,
                p.secondary.copy(alpha = 0.5f),
                RoundedCornerShape(5.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        if (checked) Icon(
            Icons.Outlined.Check,
            null,
            Modifier.size(14.dp),
            tint = p.background
        )
    }
}

/**
 * One folder row. When checked, the switch labelled "排除" is on and the row is drawn dimmed: the
 * folder icon and name use the faded secondary colour and the song count is hidden.
 */
@Composable
private fun DirRow(
    name: String,
    path: String,
    count: Int,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    val p = LocalMelvoPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .height(60.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(
            MvIcons.Outlined.folder,
            null,
            Modifier.size(20.dp),
            tint = if (checked) p.secondary.copy(alpha = 0.5f) else p.onSurface
        )
        // Takes the width left over after the icon, count, label and switch, so long text
        // ellipsizes instead of pushing the switch off the row.
        Column(Modifier.weight(1f).widthIn(min = 0.dp)) {
            Text(
                name,
                color = if (checked) p.secondary else p.onSurface,
                style = MvText.item,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Only the exact prefix "/storage/emulated/0/" is stripped, so
            // "/storage/emulated/0/Music/Pop" shows as "手机存储/Music/Pop". Any other path is shown
            // in full after the label.
            Text(
                "手机存储/" + path.removePrefix("/storage/emulated/0/"),
                color = p.secondary,
                style = MvText.tiny,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (!checked) Text("$count 首", color = p.secondary, style = MvText.meta)
        Text("排除", color = if (checked) p.onSurface else p.secondary, style = MvText.tiny)
        MvSwitch(checked, onCheckedChange)
    }
}
