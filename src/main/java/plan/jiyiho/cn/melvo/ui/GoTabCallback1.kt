package plan.jiyiho.cn.melvo.ui

import androidx.navigation.NavHostController

/**
 * Callable wrapper that passes each route string to goTab with the captured padShell and nav.
 */
internal class GoTabCallback1(val padShell: Boolean, val nav: NavHostController) : (String) -> Unit {
  override fun invoke(p1: String) {
    goTab(padShell, nav, p1)
  }
}
