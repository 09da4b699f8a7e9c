package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.melvo.ui.components.MvEmpty

/**
 * Shared composable lambdas used by the loved songs screen.
 */
public object ComposableSingletonsLovedScreen {
  @JvmField
  public val emptyLoved: @Composable LazyItemScope.() -> Unit = @Composable {
    // The 10-play count is literal text here and is not read from any setting.
    MvEmpty("一首歌完整听完 10 次，就会出现在这里")
  }
}
