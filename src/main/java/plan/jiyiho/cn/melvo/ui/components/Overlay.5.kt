package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

/** Modal bottom sheet with a drag handle and a content slot. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MvSheet(
    onDismiss: () -> Unit,
    open: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalMelvoPalette.current
    // With no partial state, show() goes straight to Expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Keep the sheet in composition until its exit animation has finished.
    var mounted by remember { mutableStateOf(open) }
    // Keyed on open, so each toggle cancels any pending wait for Hidden.
    LaunchedEffect(open) {
        if (open) {
            mounted = true
            // An interrupted or failed show is swallowed, and the sheet stays mounted.
            runCatching { sheetState.show() }
        } else if (mounted) {
            // Hide the sheet, wait until it reports Hidden, then render nothing.
            launch { sheetState.hide() }
            // Hide runs in a child coroutine, so this wait tracks the sheet's reported state
            // rather than hide() returning. If open turns true again first, restarting the effect
            // cancels both.
            snapshotFlow { sheetState.currentValue }.first { it == SheetValue.Hidden }
            mounted = false
        }
    }
    // Once hidden, ModalBottomSheet leaves composition entirely.
    if (!mounted) return

    val shape = RoundedCornerShape(topStart = Dim.sheetRadius, topEnd = Dim.sheetRadius)

    // A swipe or scrim tap only calls onDismiss. The sheet stays mounted until the caller passes
    // open = false.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = shape,
        containerColor = c.surface,
        tonalElevation = 0.dp,
        scrimColor = c.scrim,
        dragHandle = {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier
                        .width(32.dp)
                        .height(4.dp)
                        .clip(CircleShape)
                        .background(c.divider),
                )
            }
        },
    ) {
        Column(
            modifier = Modifier.padding(horizontal = Dim.margin),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}
