package plan.jiyiho.cn.melvo.ui

import androidx.navigation.NavHostController

/**
 * Callable wrapper that passes each route string to goTab with the captured skipMorph and nav.
 */
internal class GoTabCallback(val skipMorph: Boolean, val nav: NavHostController) : (String) -> Unit {
  override fun invoke(route: String) {
    goTab(skipMorph, nav, route)
  }
}
