package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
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

// Shared easing curve with a slight overshoot.
private val SpringEase = CubicBezierEasing(.34f, 1.4f, .64f, 1f)

// Permission row: the music icon cross-fades into a check mark once access is granted.
@Composable
private fun PermRow(granted: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val p = LocalMelvoPalette.current
    // Runs 0 to 1 over 350 ms. The easing's 1.4 control point overshoots, so swap can briefly pass
    // 1 and the check mark swells past full size before settling.
    val swap by animateFloatAsState(
        targetValue = if (granted) 1f else 0f,
        animationSpec = tween(350, easing = SpringEase), label = "swap",
    )
    Row(
        modifier = modifier.fillMaxWidth()
            .drawWithContent {
                drawContent()
                // Drawn after the content and before the padding, so the line spans the row's full
                // width along its top edge.
                drawLine(p.divider, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1f)
            }
            .padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(42.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(if (granted) p.onSurface else p.background)
                .border(1.dp, if (granted) p.onSurface else p.divider, RoundedCornerShape(13.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Both icons sit stacked in the same 42dp box, and swap trades one for the other. At
            // swap 0.5 each has alpha 0.5 and scale 0.75.
            Icon(MvIcons.Outlined.libraryMusic, null,
                modifier = Modifier.size(21.dp).graphicsLayer {
                    alpha = 1f - swap
                    // Shrinks to half size as it fades out. The check mark grows from half size as
                    // it fades in.
                    val sc = 1f - 0.5f * swap
                    scaleX = sc; scaleY = sc
                },
                tint = p.secondary)
            Icon(Icons.Outlined.CheckCircle, null,
                modifier = Modifier.size(21.dp).align(Alignment.Center).graphicsLayer {
                    alpha = swap
                    val sc = 0.5f + 0.5f * swap
                    scaleX = sc; scaleY = sc
                },
                tint = p.background)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("访问你的音乐", style = TextStyle(color = p.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
            Spacer(Modifier.height(2.dp))
            Text(
                if (granted) "已允许，可以继续" else "用于扫描手机中的音频文件",
                style = TextStyle(color = p.secondary, fontSize = 12.sp),
            )
        }
        // Clicks are disabled once access is granted. Padding comes after clickable, so the touch
        // area includes it.
        Box(
            modifier = Modifier.clip(CircleShape)
                .background(p.onSurface)
                .clickable(enabled = !granted, onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .graphicsLayer { alpha = if (granted) 0.55f else 1f },
        ) {
            Text(
                if (granted) "已允许" else "允许访问",
                color = p.background,
                style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}
