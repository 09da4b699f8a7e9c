/*
 * Provides two fixed lazy-list item bodies, a section header and a spacer, each kept as one lambda
 * instance for the object's lifetime.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.components.SectionHeader
import plan.jiyiho.cn.melvo.ui.theme.Dim

/**
 * Shared composable lambdas used by the home screen.
 */
public object ComposableSingletonsHomeScreen {
  @JvmField
  public val `lambda-1`: @Composable LazyItemScope.() -> Unit = @Composable {
    // Header titled "frequently played songs"; the first padding applies the theme's Dim.margin on
    // both sides, then a second padding adds 18.dp above and 10.dp below.
    SectionHeader(
        "常听歌曲",
        Modifier
            .padding(horizontal = Dim.margin)
            .padding(
                top = 18.dp,
                bottom = 10.dp
            ),
    )
  }

  @JvmField
  public val `lambda-2`: @Composable LazyItemScope.() -> Unit = @Composable {
    // An 8.dp vertical gap that fills a whole list item.
    Spacer(Modifier.height(8.dp))
  }
}
