package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvMotion
import plan.jiyiho.cn.melvo.ui.theme.MvText

/**
 * Action row: a full-width tappable strip with a soft pressed wash.
 * Quiet: no card, no border, just a calm inset behind a clean label.
 */
@Composable
fun MvActionRow(
    label: String,
    isError: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val p = LocalMelvoPalette.current
    // Remembered and shared with clickable below, so the pressed state tracks only this row's
    // touches.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // With indication set to null, this wash is the only press feedback; it stays transparent
    // while disabled, even if a press is reported.
    val bg by animateColorAsState(
        if (pressed && enabled) p.divider.copy(alpha = 0.55f) else Color.Transparent,
        tween(durationMillis = 160, easing = MvMotion.standard),
        label = "rowPressBg",
    )
    // Clip comes before background so the wash follows the 10dp rounded corners.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(bg)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            label,
            style = MvText.item,
            color =
                when {
                    // The disabled check comes first, so a disabled error row shows the faded
                    // secondary tint, not the error shade.
                    !enabled -> p.secondary.copy(alpha = 0.5f)
                    isError -> MaterialThemeErrorShade(p.isDark)
                    else -> p.onSurface
                },
        )
    }
}

/**
 * Sheet-hosted single-choice list. Each option is a full-width row with a checkmark on
 * the selected one.
 */
@Composable
fun MvChoiceSheet(
    title: String,
    options: List<String>,
    selected: Int?,
    onDismiss: () -> Unit,
    visible: Boolean = true,
    onPick: (Int) -> Unit,
) {
    val p = LocalMelvoPalette.current
    MvSheet(onDismiss = onDismiss, visible = visible) {
        Text(
            title,
            style = MvText.section,
            color = p.secondary,
            modifier = Modifier.padding(bottom = 6.dp, top = Dim.gap),
        )
        // Row i reports index i, so onPick's value lines up with selected. Taps go through
        // detectTapGestures, which gives no press wash or ripple.
        options.forEachIndexed { i, o ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .pointerInput(Unit) { detectTapGestures(onTap = { onPick(i) }) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    o,
                    style = MvText.item,
                    color = p.onSurface,
                    modifier = Modifier.weight(1f),
                )
                // A null selected, or one outside the options' indices, shows no checkmark.
                if (selected == i) {
                    Icon(
                        Icons.Outlined.Check,
                        null,
                        tint = p.accent,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
        // Trailing gap below the last option, matching the gap above the title.
        Spacer(Modifier.height(Dim.gap))
    }
}

/** Error tint for labels, lighter on dark palettes. */
@Composable
private fun MaterialThemeErrorShade(dark: Boolean): Color =
    Color(if (dark) 0xFFC97A6D else 0xFFB3564B)
