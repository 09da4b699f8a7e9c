package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons

// A folder chip with a leading folder icon, a name and a subtitle, and a round
// remove button at its end.
@Composable
private fun FolderChip(
    name: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    onRemove: () -> Unit,
) {
    val p = LocalMelvoPalette.current
    // Clipping before background rounds the fill to the same shape as the border.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(70.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(p.surface)
            .border(1.dp, p.divider, RoundedCornerShape(18.dp))
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description here, because the name text beside it already says what the chip
        // is.
        Icon(MvIcons.Outlined.folder, null, Modifier.size(22.dp), tint = p.onSurface)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the texts whatever width is left, so with maxLines = 1 a long name or
        // subtitle is cut short instead of pushing the remove button out of the row.
        Column(Modifier.weight(1f)) {
            Text(
                name,
                maxLines = 1,
                style = TextStyle(color = p.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            )
            Spacer(Modifier.height(2.dp))
            Text(
                subtitle,
                maxLines = 1,
                style = TextStyle(color = p.secondary, fontSize = 12.sp),
            )
        }
        // Clipping before clickable keeps the press ripple inside the circle.
        Box(
            Modifier
                .size(30.dp)
                .clip(CircleShape)
                .border(1.dp, p.divider, CircleShape)
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            // The content description includes the folder name, so each chip's remove button reads
            // differently to screen readers.
            Icon(Icons.Outlined.Close, "移除 $name", Modifier.size(13.dp), tint = p.secondary)
        }
    }
}
