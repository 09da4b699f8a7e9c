/*
 * Four LazyItemScope empty-state bodies, named for songs, albums, artists and playlists, all
 * passing MvEmpty the same text.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.melvo.ui.components.MvEmpty

/**
 * Shared composable lambdas used by the search screen.
 */
public object ComposableSingletonsSearchScreen {
  @JvmField
  public val noSongs: @Composable LazyItemScope.() -> Unit = @Composable {
    // The text, "no related content found", appears in each of the four fields, so changing the
    // wording means editing all of them.
    MvEmpty("没有找到相关内容")
  }

  @JvmField
  public val noAlbums: @Composable LazyItemScope.() -> Unit = @Composable {
    MvEmpty("没有找到相关内容")
  }

  @JvmField
  public val noArtists: @Composable LazyItemScope.() -> Unit = @Composable {
    MvEmpty("没有找到相关内容")
  }

  @JvmField
  public val noPlaylists: @Composable LazyItemScope.() -> Unit = @Composable {
    MvEmpty("没有找到相关内容")
  }
}
