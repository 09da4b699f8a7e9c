/*
 * Holds one shared colour constant for use across the UI.
 */
package plan.jiyiho.cn.melvo.ui.theme

import androidx.compose.ui.graphics.Color

/** 语义色：危险操作（与主题 error 同值）。 */
object MelvoColor {
    val Danger = Color(0xFFB3564B)
}
