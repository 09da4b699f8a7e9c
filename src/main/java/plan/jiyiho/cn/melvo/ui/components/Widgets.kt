package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.runtime.Composable

// Empty content.
@Composable
fun WidgetsSlot() {
}
