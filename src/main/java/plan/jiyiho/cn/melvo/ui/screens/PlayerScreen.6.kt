package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.components.PlayPauseMorph
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

/**
 * 进度条：自绘非活动轨、活动轨与游标。
 */
@Composable
private fun SeekBar(
    progressMs: Long,
    durationMs: Long,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalMelvoPalette.current
    val trackColor = palette.divider
    val fillColor = if (palette.isDark()) Color.White.copy(alpha = 0.85f)
    else palette.secondary
    // 拖动中:进度由临时位驱动;松手才写出位置
    var drag by remember { mutableStateOf<Float?>(null) }
    val progress = remember(progressMs, durationMs) {
        if (durationMs > 0L) (progressMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    }
    // Example: durationMs 200000 and x 150 of width 300 give 100000 ms. Positions outside the bar
    // clamp to 0 or durationMs.
    fun msAt(x: Float, width: Float): Long =
        if (durationMs > 0L) (durationMs * (x / width).coerceIn(0f, 1f)).toLong() else 0L
    Canvas(
        modifier
            .pointerInput(durationMs) {
                detectTapGestures { drag = msAt(it.x, size.width.toFloat()).toFloat() }
            }
            .pointerInput(durationMs) {
                // Keying on durationMs restarts the detector, so its lambdas call an msAt that
                // uses the current duration.
                detectHorizontalDragGestures(
                    onDragStart = { drag = msAt(it.x, size.width.toFloat()).toFloat() },
                    onHorizontalDrag = { change, _ ->
                        drag = msAt(change.position.x, size.width.toFloat()).toFloat(); change.consume()
                    },
                    onDragEnd = { drag?.let { onSeek(it.toLong()) }; drag = null },
                    onDragCancel = { drag = null },
                )
            }
    ) {
        val midY = size.height / 2f
        val inset = 20.dp.toPx()
        val stroke = 2.5.dp.toPx()
        // Leave an inset on both sides so the thumb, whose radius is inset, stays inside the
        // canvas. Example: width 300px and inset 40px give 220px usable. The 1px floor keeps the
        // track width positive on tiny canvases.
        val usable = (size.width - inset * 2).coerceAtLeast(1f)
        drawLine(
            color = trackColor,
            start = Offset(inset, midY),
            end = Offset(inset + usable, midY),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
        // While a drag is in progress, drag holds milliseconds as a Float and overrides the
        // player's progress. Dividing by durationMs turns it back into a 0..1 phase.
        val phase = drag?.let { (it / durationMs).coerceIn(0f, 1f) } ?: progress
        val activeW = usable * phase
        // Round caps add stroke/2 beyond each end, so a near-zero fill would show as a dot. The
        // fill is skipped until it is longer than half a stroke.
        if (activeW > stroke / 2) {
            drawLine(
                color = fillColor,
                start = Offset(inset, midY),
                end = Offset(inset + activeW, midY),
                strokeWidth = stroke,
                cap = StrokeCap.Round
            )
        }
        drawCircle(
            color = palette.onSurface,
            radius = inset,
            center = Offset(inset + activeW, midY)
        )
    }
}

@Composable
private fun PlayBtn(playing: Boolean, onClick: () -> Unit) {
    val palette = LocalMelvoPalette.current
    val bg by animateColorAsState(
        targetValue = palette.onSurface,
        animationSpec = tween(160),
        label = "playBg",
    )
    val glyphColor = if (palette.isDark()) palette.background else Color.White
    // 按下时轻微缩小，无点击波纹。
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // A damping ratio of 1 settles without overshoot.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.985f else 1f,
        animationSpec = spring(dampingRatio = 1f, stiffness = 600f),
        label = "playScale",
    )
    Box(
        Modifier
            .size(Dim.playBtn)
            .graphicsLayer {
                // Scaling in the graphics layer changes only drawing, so neighbouring layout never
                // shifts while pressed.
                scaleX = scale; scaleY = scale
            }
            .clip(CircleShape)
            .background(bg)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        PlayPauseMorph(playing, color = glyphColor, modifier = Modifier.size(26.dp))
    }
}

@Composable
private fun BottomAct(
    icon: ImageVector,
    label: String,
    active: Boolean,
    showLabel: Boolean = true,
    disabled: Boolean = false,
    bordered: Boolean = false,
    onClick: () -> Unit
) {
    val palette = LocalMelvoPalette.current
    val col by animateColorAsState(
        targetValue = when {
            // Disabled is checked first, so it takes precedence over active.
            disabled -> palette.secondary.copy(alpha = 0.4f)
            active -> palette.onSurface
            else -> palette.secondary
        },
        animationSpec = tween(160), label = "bottomAct"
    )
    Column(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .then(if (bordered) Modifier.border(1.5.dp, palette.onSurface, RoundedCornerShape(12.dp)) else Modifier)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = col)
        if (showLabel) Text(label, color = col, style = MvText.tiny)
    }
}
