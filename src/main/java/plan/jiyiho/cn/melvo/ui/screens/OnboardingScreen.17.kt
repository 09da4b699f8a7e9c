package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.components.SettingRow
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

// Row in the directory sheet: a check mark when selected and an optional song count.
@Composable
private fun DirSheetRow(
    title: String,
    trailingIcon: ImageVector?,
    isPublic: Boolean,
    count: Int?,
    onClick: () -> Unit,
) {
    // Colours come from the composition-local palette, so the row follows whichever theme encloses
    // it.
    val p = LocalMelvoPalette.current
    // Check and count are independent: a selected row with a count shows both, check first. A null
    // count hides the label entirely, while zero still renders as a count.
    SettingRow(
        title, icon = trailingIcon,
        trailing = {
            if (isPublic) Icon(Icons.Outlined.Check, null, Modifier.size(18.dp), p.accent)
            if (count != null) Text("$count首", Modifier.padding(end = 6.dp), p.secondary, style = MvText.meta)
        },
        onClick = onClick,
    )
}

/**
 * Full-width 1dp line in the palette's divider colour.
 */
@Composable
private fun SheetHairline() {
    val p = LocalMelvoPalette.current
    Box(Modifier.fillMaxWidth().height(1.dp).background(p.divider))
}
