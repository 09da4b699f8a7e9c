/*
 * Names the platform's default font family as the shared base typeface.
 */
package plan.jiyiho.cn.melvo.ui.theme

import androidx.compose.ui.text.font.FontFamily

internal val base = FontFamily.Default
