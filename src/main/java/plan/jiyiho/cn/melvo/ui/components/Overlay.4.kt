package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

// A dialog with a title, a single text field with a placeholder, optional extra
// content under the field, and confirm and dismiss buttons.
@Composable
fun MvInputDialog(
    title: String,
    initial: String = "",
    placeholder: String = "",
    onDismiss: () -> Unit,
    open: Boolean = true,

    // Optional extra UI under the input
    content: (@Composable ColumnScope.() -> Unit)? = null,
    onConfirm: (String) -> Unit
) {
    val p = LocalMelvoPalette.current
    // The state is not keyed on initial, so a new initial while the dialog stays open is ignored
    // until the next open.
    var text by remember { mutableStateOf(initial) }

    // Reset text each time the dialog opens
    LaunchedEffect(open) {
        // This runs only when open changes. Closing leaves the typed text in place, and reopening
        // replaces it with initial.
        if (open) text = initial
    }

    MvDialog(onDismiss, open) {
        MvDialogTitle(title)

        // Field wrapper holding the placeholder and the text input
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(p.background)
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The placeholder sits in the same Box beneath the field, which is drawn after it. It
            // shows only while the text is empty.
            if (text.isEmpty() && placeholder.isNotEmpty()) {
                Text(
                    text = placeholder,
                    color = p.secondary,
                    style = MvText.item
                )
            }

            // Simple text field
            val baseTextStyle = LocalTextStyle.current.merge(MvText.item)
            // singleLine keeps Enter from inserting a line break.
            androidx.compose.foundation.text.BasicTextField(
                value = text,
                onValueChange = { text = it },
                textStyle = baseTextStyle.merge(TextStyle(color = p.onSurface)),
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                cursorBrush = SolidColor(p.accent)
            )
        }

        // Any extra controls supplied by the caller
        content?.invoke(this)

        // Whitespace-only input keeps OK disabled. The confirmed value is trimmed, so "  notes "
        // arrives as "notes" and is never empty.
        val enabled = text.isNotBlank()
        MvDialogButtons(
            okEnabled = enabled,
            onConfirm = { onConfirm(text.trim()) },
            onDismiss = onDismiss
        )
    }
}
