package plan.jiyiho.cn.melvo.ui.screens

/**
 * Pages 2 and 3 get variants 1 and 2; others get 0.
 */
private fun variantOf(page: Int) = when (page) {
    2 -> 1
    3 -> 2
    else -> 0
}
