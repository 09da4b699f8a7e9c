/*
 * Holds two empty-state placeholders whose LazyItemScope receiver lets them be passed as item
 * content in a lazy list.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.melvo.ui.components.MvEmpty

/**
 * Shared composable lambdas used by the detail screen.
 */
public object ComposableSingletonsDetailScreen {
  @JvmField
  public val `lambda-1`: @Composable LazyItemScope.() -> Unit = @Composable {
    // Text reads "there is no content here".
    MvEmpty("这里没有内容")
  }

  @JvmField
  public val `lambda-2`: @Composable LazyItemScope.() -> Unit = @Composable {
    // Text reads "there are no songs here yet".
    MvEmpty("这里还没有歌曲")
  }
}
