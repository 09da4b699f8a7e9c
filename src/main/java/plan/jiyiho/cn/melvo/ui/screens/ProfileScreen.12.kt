package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.components.LocalRowBleed
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText

/**
 * Wraps content in a full-width rounded card and sets the row bleed to Dim.gap, so any Hairline
 * placed inside is inset by that gap.
 */
@Composable
private fun RowCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val p = LocalMelvoPalette.current
    val gap = Dim.gap
    // 卡片内的分隔线按 gap 左右缩进
    CompositionLocalProvider(LocalRowBleed provides gap) {
        // Clip comes before background so the surface fill follows the rounded corners; the border
        // reuses the same shape so its outline matches the clipped edge.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Dim.cardRadius))
                .background(p.surface)
                .border(1.dp, p.divider, RoundedCornerShape(Dim.cardRadius)),
            content = content
        )
    }
}

@Composable
private fun Hairline() {
    val p = LocalMelvoPalette.current
    val b = LocalRowBleed.current
    // Horizontal padding is applied before height and background, so the 1dp line is shortened by
    // the bleed on each side.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = b)
            .height(1.dp)
            .background(p.divider)
    )
}

@Composable
internal fun ValueText(s: String) {
    Text(s, color = LocalMelvoPalette.current.secondary, style = MvText.meta, modifier = Modifier.padding(end = 6.dp))
}

@Composable
internal fun Chevron() {
    // A null content description leaves the icon without an accessibility label.
    Icon(MvIcons.Outlined.chevronRight, null, Modifier.size(Dim.iconSm), LocalMelvoPalette.current.secondary)
}
