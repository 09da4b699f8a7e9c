package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.ui.components.InkMark
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons

/**
 * Welcome page: brand mark, tagline and a card listing the local-only benefits,
 * each block revealed with a staggered [rise].
 */
@Composable
private fun LocalPage(visible: Boolean,
    modifier: Modifier) {
    val palette = LocalMelvoPalette.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .widthIn(max = 560.dp)
            .padding(horizontal = 28.dp)
            .padding(top = 70.dp, bottom = 46.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
	                // The mark has no rise of its own, so any entrance effect comes from the
	                // modifier passed in.
	                Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
	                    InkMark(86.dp)
	                }
	                Spacer(Modifier.height(16.dp))
	                // The delays 120, 180 and 280ms stagger the blocks from top to bottom. Keep
	                // them increasing so a lower block never appears before the one above it.
	                Text(
	                    text = "Created by Lumen Atelier",
	                    style = TextStyle(
	                        color = palette.secondary,
	                        fontSize = 11.5.sp,
	                        letterSpacing = 3.sp,
	                    ),
	                    modifier = Modifier.rise(visible = visible, delayMillis = 120),
	                )
	                Spacer(Modifier.height(10.dp))
	                Text(
	                    text = "你的音乐\n只属于你",
	                    style = TextStyle(
	                        color = palette.onSurface,
	                        fontSize = 30.sp,
	                        lineHeight = 40.sp,
	                        fontWeight = FontWeight.Bold,
	                        letterSpacing = 1.sp,
	                    ),
	                    modifier = Modifier.rise(visible = visible, delayMillis = 180),
	                )
	                Spacer(Modifier.height(34.dp))
	                // rise comes before clip, background and border, so the card's surface and
	                // outline fade and slide as one unit with its rows.
	                Column(
	                    modifier = Modifier
	                        .fillMaxWidth()
	                        .rise(visible = visible, delayMillis = 280)
	                        .clip(RoundedCornerShape(22.dp))
	                        .background(palette.surface)
	                        .border(1.dp, palette.divider, RoundedCornerShape(22.dp)),
	                ) {
	                    BenefitRow(
	                        icon = MvIcons.Outlined.personOff,
	                        title = "无需注册登录",
	                        subtitle = "打开即用，不留痕迹",
	                        index = 0,
	                    )
	                    BenefitRow(
	                        icon = MvIcons.Outlined.volumeOff,
	                        title = "0 广告打扰",
	                        subtitle = "没有开屏，没有推送",
	                        index = 1,
	                    )
	                    BenefitRow(
	                        icon = MvIcons.Outlined.phoneIphone,
	                        title = "只存你手机里",
	                        subtitle = "听什么歌，只有你知道",
	                        index = 2,
	                    )
	                }
    }
}

/** Fades and slides the content up into place once [visible], after [delayMillis]. */
@Composable
private fun Modifier.rise(delayMillis: Int, visible: Boolean): Modifier {
    val alpha by animateFloatAsState(
        if (visible) 1f else 0f,
        animationSpec = tween(520, delayMillis = delayMillis), label = "alpha",
    )
    // This runs 100ms longer than the fade (620 vs 520ms) with the same delay, so the content is
    // fully opaque before the slide settles. When visible turns false, both animations run back to
    // the hidden state after the same delay.
    val offset by animateFloatAsState(
        if (visible) 0f else 26f,
        animationSpec = tween(620, delayMillis = delayMillis), label = "offset",
    )
    // The layer applies alpha and offset at draw time, so the animation never changes layout. The
    // dp value is converted inside the block using the current density: 26dp at density 2.0 moves
    // the content down 52px.
    return this.graphicsLayer { this.alpha = alpha; translationY = offset.dp.toPx() }
}

@Composable
private fun BenefitRow(title: String, subtitle: String, icon: ImageVector, index: Int) {
    val palette = LocalMelvoPalette.current
	        Row(
	            verticalAlignment = Alignment.CenterVertically,
	            modifier = Modifier.padding(horizontal = 16.dp, vertical = 11.dp).fillMaxWidth(),
	        ) {
	            // The icon is decorative; the title next to it carries the meaning for
	            // accessibility.
	            Icon(icon, contentDescription = null, tint = palette.secondary)
	            // Padding on an empty Spacer gives it a 12dp width, which sets the gap between
	            // icon and text.
	            Spacer(Modifier.padding(start = 12.dp))
	            Column {
	                Text(
	                    title,
	                    style = MaterialTheme.typography.bodyLarge,
	                    color = palette.onSurface,
	                )
	                Text(
	                    subtitle,
	                    style = MaterialTheme.typography.bodySmall,
	                    color = palette.onSurfaceVariant,
	                )
	            }
	        }
}
