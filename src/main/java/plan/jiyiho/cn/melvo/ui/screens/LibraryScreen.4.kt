package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.components.MvGlassPill
import plan.jiyiho.cn.melvo.ui.components.PlayPauseMorph
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText

/**
 * Header row: an optional play pill, a one-line title filling the rest of the width, and an
 * optional sort pill.
 */
@Composable
private fun LibBar(title: String, list: List<String>? = null,
                   // 1: playing, 2: paused, otherwise idle
                   playState: Int = 0,
                   onPlayClick: () -> Unit = {},
                   actionLabel: String? = null,
                   onActionClick: (() -> Unit)? = null,
                   onBoundsChanged: ((Rect) -> Unit)? = null) {
    val p = LocalMelvoPalette.current
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp).padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Null and empty lists both hide the play pill and its trailing spacer.
        if (list != null && list.isNotEmpty()) {
            MvGlassPill(Modifier.clickable(onClick = onPlayClick),
                RoundedCornerShape(20.dp), p.onSurface.copy(alpha = 0.72f),
                Color(0x42FFFFFF)) {
                Row(Modifier.padding(start = 10.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Only state 1 draws the pause shape. Paused and idle both draw the play shape
                    // and differ only in the label.
                    PlayPauseMorph(playing = playState == 1, color = p.background,
                        modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(when (playState) {
                        1 -> "暂停"
                        2 -> "继续"
                        else -> "播放全部"
                    }, color = p.background,
                        style = MvText.caption.copy(fontWeight = FontWeight.SemiBold))
                }
            }
            Spacer(Modifier.width(10.dp))
        }
        // The title aligns to the start whenever a pill sits beside it, and is centred across the
        // whole row only when both pills are hidden.
        Text(title, Modifier.weight(1f),
            color = p.secondary,
            textAlign = if (list != null && list.isNotEmpty() || actionLabel != null && onActionClick != null) TextAlign.Start else TextAlign.Center,
            maxLines = 1,
            style = MvText.meta)
        // The action pill needs both a label and a handler; a label alone shows nothing.
        if (actionLabel != null && onActionClick != null) {
            Spacer(Modifier.width(10.dp))
            // Keyed on onBoundsChanged, so the positioning lambda keeps its identity across
            // recompositions while the callback is unchanged. Bounds are in window coordinates,
            // and a null callback reports nothing.
            val onPositioned = remember(onBoundsChanged) {
                { coordinates: LayoutCoordinates -> onBoundsChanged?.invoke(coordinates.boundsInWindow()); Unit }
            }
            MvGlassPill(Modifier.onGloballyPositioned(onPositioned).clickable(onClick = onActionClick),
                RoundedCornerShape(16.dp), p.surface.copy(alpha = 0.60f),
                p.divider) {
                Row(Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(MvIcons.Outlined.sort, null, Modifier.size(14.dp), tint = p.secondary)
                    Spacer(Modifier.width(5.dp))
                    Text(actionLabel, color = p.secondary, style = MvText.meta)
                }
            }
        }
    }
}
