package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One entry of a flat dropdown menu.
 *
 * `enabled=false` → disabled row; `destructive`, `checked` and `separatorBefore`
 * are display flags read by the menu that renders the item.
 */
data class MvMenuItem(
    val label: String,
    val icon: ImageVector? = null,
    val checked: Boolean = false,
    val destructive: Boolean = false,
    val enabled: Boolean = true,
    val separatorBefore: Boolean = false,
)
