package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.melvo.ui.components.MvEmpty

/**
 * Shared composable lambdas used by the playlists screen.
 */
public object ComposableSingletonsPlaylistsScreen {
  /**
   * The LazyGridItemScope receiver means this empty state only fits grid item content, not list
   * items.
   */
  @JvmField
  public val noPlaylists: @Composable LazyGridItemScope.() -> Unit = @Composable {
    MvEmpty("还没有歌单")
  }
}
