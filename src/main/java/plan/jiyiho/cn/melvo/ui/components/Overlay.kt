package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

// Dialog with a scrim that fades in and a card that grows from 0.96 to 1.
// The platform default width is off; the dim layer and card layout are
// drawn here.
@Composable
fun MvDialog(
    onDismissRequest: () -> Unit,
    open: Boolean = true,
    modifier: Modifier = Modifier,
    maxWidth: Dp = 320.dp,
    dismissOnBackPress: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val palette = LocalMelvoPalette.current
    // Stays true after open turns false so the card can animate out, and only drops once progress
    // reaches 0.
    var mounted by remember { mutableStateOf(open) }
    // Starting at 1 when first shown open means there is no entry animation on first composition,
    // only on later false-to-true changes.
    val progress = remember { Animatable(if (open) 1f else 0f) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(open) {
        if (open) {
            mounted = true
            // Launched in the remembered scope rather than the effect's own, so changing open does
            // not cancel it; the next animateTo on the same Animatable cancels the running one
            // instead.
            scope.launch { progress.animateTo(1f) }
        } else if (mounted) {
            // Keep the dialog mounted until the exit animation has finished.
            scope.launch {
                progress.animateTo(0f)
                // Not reached if the dialog is reopened mid-exit, because that cancels this
                // animateTo, so mounted stays true.
                mounted = false
            }
        }
    }

    if (!mounted) return

    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Scrim: the outside area. Fades in with the dialog; a tap on it
        // dismisses the dialog.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = progress.value }
                .background(palette.scrim)
                .pointerInput(Unit) { detectTapGestures { onDismissRequest() } },
            contentAlignment = Alignment.Center,
        ) {
            // Card: scales 0.96 → 1 and slides up into place.
            Column(
                modifier = modifier
                    .graphicsLayer {
                        // progress 0 gives 0.96, 0.5 gives 0.98, 1 gives full size.
                        val s = 0.96f + 0.04f * progress.value
                        scaleX = s
                        scaleY = s
                        // Offset is 12dp at progress 0, 6dp at 0.5 and 0 at 1.
                        translationY = 12.dp.toPx() * (1f - progress.value)
                    }
                    .width(maxWidth)
                    .clip(RoundedCornerShape(Dim.sheetRadius))
                    .background(palette.surface)
                    // 吞掉落到对话框卡片上的触摸，避免穿透到背后的按钮
                    .pointerInput(Unit) { detectTapGestures { } }
                    .padding(Dim.gap),
                verticalArrangement = Arrangement.spacedBy(Dim.gapSm),
            ) {
                content()
            }
        }
    }
}
