package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.theme.MvText
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

// Outlined button on the surface colour; an accented button takes a tinted label.
@Composable
private fun GhostButton(
    text: String,
    modifier: Modifier = Modifier,
    accented: Boolean = false,
    onClick: () -> Unit,
) {
    val palette = LocalMelvoPalette.current
    // Shared by clip and border so the outline follows the same corners as the fill.
    val shape = RoundedCornerShape(12.dp)
    // The accent picks its shade from palette.isDark.
    val labelColor =
        if (accented) Color(if (palette.isDark) 0xFFC97A6D else 0xFFB3564B)
        else palette.onSurface
    // Clip comes before background and clickable, so both the fill and the press ripple stay
    // inside the rounded corners.
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(shape)
            .background(palette.surface)
            .border(1.dp, palette.divider, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = labelColor, style = MvText.button)
    }
}
