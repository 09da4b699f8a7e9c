package plan.jiyiho.cn.melvo.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * As a data class, two items with equal route, label and icon compare equal.
 */
private data class TabItem(val route: String, val label: String, val icon: ImageVector)
