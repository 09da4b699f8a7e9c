package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Empty row content.
@Composable
fun RowScope.SongRowSlot() {
}
