package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

// Lays out the cancel and confirm buttons of a dialog and wires each one to its tap handler.
// The cancel button is shown only when both a handler and a label are given; the confirm
// button reacts to taps only while it is enabled.
@Composable
fun MvDialogButtons(
    confirmText: String = "确定", cancelText: String? = "取消", showCancel: Boolean = false,
    confirmEnabled: Boolean = true,
    onConfirm: () -> Unit, onCancel: (() -> Unit)? = null
) {
    val p = LocalMelvoPalette.current
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(Dim.gapSm),
        verticalAlignment = Alignment.Top
    ) {
        if (onCancel != null && cancelText != null) {
            Box(
                Modifier.weight(1f).height(Dim.btn).clip(RoundedCornerShape(12.dp)).background(p.divider)
                    .pointerInput(Unit) { detectTapGestures { onCancel() } },
                contentAlignment = Alignment.Center) { Text(cancelText, color = p.onSurface, style = MvText.button) }
        }
        // Both buttons take weight 1f, so they split the row evenly, and the confirm button fills
        // the whole width when there is no cancel button. While disabled, the button gets the
        // divider background and no tap modifier, so taps fall through.
        Box(
            Modifier.weight(1f).height(Dim.btn).clip(RoundedCornerShape(12.dp))
                .background(if (confirmEnabled) p.onSurface else p.divider)
                .then(if (confirmEnabled) Modifier.pointerInput(Unit) { detectTapGestures { onConfirm() } } else Modifier),
            contentAlignment = Alignment.Center
        ) {
            // The label sits on the onSurface fill, so it takes a fixed dark colour in dark themes
            // and white otherwise. A disabled button keeps this colour over the divider fill.
            Text(confirmText, color = if (p.isDark) Color(0xFF171917) else Color.White, style = MvText.button)
        }
    }
}
