package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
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

// Pill-shaped toggle button; the selected state inverts its colours.
@Composable
private fun MvMPill(label: String, selected: Boolean, onClick: () -> Unit) {
    val p = LocalMelvoPalette.current
    // Order matters: clip comes first so the fill and ripple stay inside the circle, and padding
    // comes last so the whole pill, padding included, takes taps. When selected, the border
    // matches the fill and blends in.
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) p.onSurface else p.surface)
            .border(1.dp, if (selected) p.onSurface else p.divider, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Selected text uses the background colour so it stays readable on the inverted onSurface
        // fill.
        Text(
            label,
            color = if (selected) p.background else p.secondary,
            style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}
