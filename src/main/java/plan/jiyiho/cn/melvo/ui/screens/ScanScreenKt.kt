package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText

/* ------------------------------------------------------------------ */
/*  Shared rows                                                        */
/* ------------------------------------------------------------------ */

@Composable
private fun DiagRow(
    title: String,
    subtitle: String,
    checked: Boolean = false,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    val p = LocalMelvoPalette.current
    // The row is clickable only when it is both selected and given an onClick, so a handler on an
    // unselected row is ignored. Clickable comes before the size modifiers, so it covers the full
    // 56dp row.
    Row(
        modifier = Modifier
            .then(if (selected && onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .fillMaxWidth()
            .height(56.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the title all the width the subtitle leaves, and one line keeps the row
        // height fixed.
        Text(
            title, style = MvText.item, color = p.onSurface,
            modifier = Modifier.weight(1f).widthIn(min = 0.dp),
            maxLines = 1,
        )
        // A selected row's subtitle is semibold in onSurface instead of normal weight in the
        // secondary color.
        Text(
            subtitle,
            style = MvText.meta.copy(fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal),
            color = if (selected) p.onSurface else p.secondary,
        )
        // A checked row shows the check mark even if it is also selected. With neither flag set,
        // the row has no trailing icon.
        when {
            checked -> {
                Spacer(Modifier.size(8.dp))
                Icon(Icons.Outlined.Check, null, tint = p.onSurface, modifier = Modifier.size(18.dp))
            }
            selected -> {
                Spacer(Modifier.size(6.dp))
                Icon(MvIcons.Outlined.chevronRight, null, tint = p.secondary.copy(alpha = 0.5f),
                    modifier = Modifier.size(18.dp))
            }
        }
    }
}
