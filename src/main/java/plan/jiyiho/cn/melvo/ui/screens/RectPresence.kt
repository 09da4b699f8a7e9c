/*
 * Suspending check that yields true exactly when the rect is non-null.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.ui.geometry.Rect

@Suppress("FunctionName")
private class RectPresence {
    suspend operator fun invoke(rect: Rect?): Boolean = rect != null
}
