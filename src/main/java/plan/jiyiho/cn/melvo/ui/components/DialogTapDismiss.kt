package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Any tap on this layer requests dismissal.
internal suspend fun PointerInputScope.detectDialogDismissTap(onDismissRequest: () -> Unit): Unit =
    detectTapGestures { onDismissRequest() }
