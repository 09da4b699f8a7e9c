/*
 * Hides a sheet and silently drops any exception the hide call throws, cancellation included.
 */
package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.material3.SheetState

internal suspend fun hideSheet(sheetState: SheetState) {
    runCatching { sheetState.hide() }
}
