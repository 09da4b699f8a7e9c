package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import kotlin.math.roundToInt

import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvMotion
import plan.jiyiho.cn.melvo.ui.theme.MvText

// ── 下拉菜单 (Dropdown menu) ──────────────────────────────────────────────

/** 菜单项 (Menu item). 按下时用 divider 底色, 选中项显示 accent 色的勾. */
data class MvMenuItem(
    val label: String,
    val icon: ImageVector? = null,
    val checked: Boolean = false,
    val enabled: Boolean = true,
    val destructive: Boolean = false,
)

/**
 * 下拉菜单 (Dropdown menu). 在 anchor 下方弹出, onSelect(index).
 */
@Composable
fun MvDropdownMenu(
    anchor: Rect,
    expanded: Boolean,
    onDismiss: () -> Unit,
    items: List<MvMenuItem>,
    onSelect: (Int) -> Unit,
    footer: @Composable () -> Unit = {},
) {
    // Rows render at alpha 0 on the first frame and switch to 1 once this effect runs. The effect
    // sits above the early return so that closing resets shown to false, and each reopen starts
    // hidden again.
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(expanded) { shown = expanded }
    if (!expanded) return
    val shape = RoundedCornerShape(10.dp)
    // The offset is relative to the Popup's parent layout, so anchor must be in that parent's
    // coordinates. Fractional pixels are rounded, e.g. 12.6 becomes 13.
    Popup(
        offset = IntOffset(anchor.left.roundToInt(), anchor.bottom.roundToInt()),
        onDismissRequest = onDismiss,
    ) {
        Column(
            Modifier.clip(shape).background(MaterialTheme.colorScheme.surface).padding(vertical = 6.dp),
        ) {
            items.forEachIndexed { i, it ->
                MvMenuRow(it, if (shown) 1f else 0f) { onSelect(i) }
            }
            footer()
        }
    }
}

/** 菜单行 (Menu row): 44 高, 按下时 divider 底色; 禁用项半透明, destructive 项用错误色, 选中项带勾. */
@Composable
private fun MvMenuRow(item: MvMenuItem, rowAlpha: Float, onClick: () -> Unit) {
    val p = LocalMelvoPalette.current
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Disabled rows never show the pressed tint, even though the interaction source still exists.
    val bg by animateColorAsState(
        if (pressed && item.enabled) p.divider.copy(alpha = 0.55f) else Color.Transparent,
        tween(160, easing = MvMotion.standard),
        label = "menuRowPress",
    )
    Row(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .graphicsLayer { alpha = rowAlpha }
            .padding(horizontal = 6.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(bg)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = item.enabled,
                onClick = onClick,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.width(6.dp))
        // With no icon, the gap is dropped too, so the label starts 16dp further left.
        if (item.icon != null) {
            Icon(item.icon, null, Modifier.size(16.dp), tint = p.secondary)
            Spacer(Modifier.width(10.dp))
        }
        Text(
            item.label,
            Modifier.weight(1f),
            color = when {
                // Disabled takes priority, so a disabled destructive item shows the dimmed colour.
                !item.enabled -> p.secondary.copy(alpha = 0.5f)
                item.destructive -> MaterialThemeErrorShade(p.isDark)
                else -> p.onSurface
            },
            maxLines = 1,
            style = MvText.item,
        )
        Spacer(Modifier.width(10.dp))
        if (item.checked) {
            Icon(Icons.Outlined.Check, null, Modifier.size(16.dp), tint = p.accent)
        }
        Spacer(Modifier.width(6.dp))
    }
}
