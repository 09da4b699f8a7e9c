/*
 * Reports whether a sheet state value is the fully hidden one.
 */
package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.material3.SheetValue

internal fun isSheetHidden(value: SheetValue): Boolean = value == SheetValue.Hidden
