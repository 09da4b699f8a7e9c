package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

/**
 * 进度条：可拖动（拖到哪 seek 到哪）+ 按下跳转。
 * 拖拽时用本地状态即时跟手；松手后回到 player 的真实进度，由 spring 动画平滑接住。
 */
@Composable
private fun SeekBar(fraction: Float, color: Color, onSeek: (Float) -> Unit) {
    val palette = LocalMelvoPalette.current
    val trackH = 3.dp
    val knobR = 6.dp
    // Read the latest onSeek inside gesture lambdas without restarting pointerInput.
    val onSeekState = rememberUpdatedState(onSeek)
    // The seed only matters before the first drag, since onDragStart overwrites it.
    var dragFrac by remember { mutableStateOf(fraction) }
    var dragging by remember { mutableStateOf(false) }

    // While dragging: expose dragFrac with no animation (tween 0ms) so the knob follows the finger;
    // on release the real player `fraction` becomes the target and a critically damped spring settles it.
    val eased by animateFloatAsState(
        targetValue = if (dragging) dragFrac else fraction,
        animationSpec = if (dragging) tween(durationMillis = 0) else spring(
            dampingRatio = 1f,
            stiffness = 1400f,
        ),
        label = "seekFrac",
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            // Drag and press are handled by two separate pointerInput chains.
            .pointerInput(Unit) {
                // `size` here is the PointerInputScope's IntSize.
                val knobPx = knobR.toPx()
                // Maps x onto the track inset by one knob radius on each side, so the knob centre
                // never leaves the bar. With width 300px and knobPx 18, usable is 264 and x=150
                // gives 132/264 = 0.5. The 1f floor keeps the division finite when the box is
                // narrower than the knob.
                fun fractionAt(x: Float): Float {
                    val usable = (size.width - knobPx * 2).coerceAtLeast(1f)
                    return ((x - knobPx) / usable).coerceIn(0f, 1f)
                }
                // Seeks once, on release; a cancelled drag never seeks and the knob springs back
                // to the player's fraction.
                detectHorizontalDragGestures(
                    onDragStart = { down ->
                        dragging = true
                        dragFrac = fractionAt(down.x)
                    },
                    onHorizontalDrag = { change, _ ->
                        change.consume()
                        dragFrac = fractionAt(change.position.x)
                    },
                    onDragEnd = {
                        dragging = false
                        onSeekState.value(dragFrac)
                    },
                    onDragCancel = { dragging = false },
                )
            }
            .pointerInput(Unit) {
                // Press gesture: seek to the pressed position.
                val knobPx = knobR.toPx()
                // onPress runs on every down, including one that goes on to become a drag, so a
                // drag seeks to the press point and then again on release.
                detectTapGestures(onPress = { down ->
                    val usable = (size.width - knobPx * 2).coerceAtLeast(1f)
                    val f = ((down.x - knobPx) / usable).coerceIn(0f, 1f)
                    onSeekState.value(f)
                })
            }
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawSeekBarTrack(palette, color, knobR, trackH, eased, this)
        }
    }
}
