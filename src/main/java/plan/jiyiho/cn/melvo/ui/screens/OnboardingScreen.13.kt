package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons

/**
 * Control point y of 1.4 exceeds 1, so the eased value overshoots past the target before settling,
 * giving the icon swap a small spring bounce.
 */
private val SpringEase = CubicBezierEasing(0.34f, 1.4f, 0.64f, 1f)

@Composable
private fun ModeRow(online: Boolean, onChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    val pal = LocalMelvoPalette.current
    val progress by animateFloatAsState(
        targetValue = if (online) 1f else 0f,
        animationSpec = tween(350, easing = SpringEase),
        label = "modeswap",
    )
    Row(
        modifier
            .fillMaxWidth()
            .drawWithContent {
                // Content is drawn first, so the divider paints over it along the top edge. Being
                // before padding, the line spans the full row width. The 1f stroke is in pixels,
                // not dp.
                drawContent()
                drawLine(pal.divider, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1f)
            }
            .padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons are stacked in this one centred Box, so they overlap during the swap.
        Box(
            Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(pal.background)
                .border(1.dp, pal.divider, RoundedCornerShape(13.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The two icons cross-fade and scale as the mode switches.
            Icon(
                MvIcons.Outlined.wifi, null,
                Modifier
                    .size(21.dp)
                    .graphicsLayer {
                        alpha = progress
                        // The online icon grows from half size to full: at progress 0.5 it is at
                        // alpha 0.5 and scale 0.75.
                        scaleX = .5f + progress * .5f; scaleY = scaleX
                    },
                tint = pal.secondary,
            )
            Icon(
                MvIcons.Outlined.wifiOff, null,
                Modifier
                    .size(21.dp)
                    .graphicsLayer {
                        alpha = 1f - progress
                        // The offline icon grows as it fades out, from 1 to 1.5: at progress 0.5
                        // it is at alpha 0.5 and scale 1.25.
                        scaleX = 1.5f - progress * .5f; scaleY = scaleX
                    },
                tint = pal.secondary,
            )
        }
        Spacer(Modifier.width(12.dp))
        // Takes all leftover width, which keeps the pills pinned to the right edge.
        Column(Modifier.weight(1f)) {
            Text(
                "软件模式",
                style = TextStyle(pal.onSurface, 15.sp, FontWeight.SemiBold),
            )
            Spacer(Modifier.height(2.dp))
            Text(
                if (online) "在线可联网匹配歌词、搜索封面等" else "只用本地文件，不进行任何联网请求",
                style = TextStyle(pal.secondary, 12.sp),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pill reports a fixed value, so tapping the already selected pill calls onChange
            // again with the current mode.
            MvMPill("在线", online) { onChange(true) }
            MvMPill("离线", !online) { onChange(false) }
        }
    }
}
