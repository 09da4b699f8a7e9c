/*
 * Holds six separate lambdas that each draw Chevron() with no arguments, and a seventh that shows
 * ValueText with a fixed label.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the profile screen.
 */
public object ComposableSingletonsProfileScreen {
  @JvmField
  public val `lambda-1`: @Composable () -> Unit = @Composable { Chevron() }

  @JvmField
  public val `lambda-2`: @Composable () -> Unit = @Composable { Chevron() }

  @JvmField
  public val `lambda-3`: @Composable () -> Unit = @Composable { Chevron() }

  @JvmField
  public val `lambda-4`: @Composable () -> Unit = @Composable { Chevron() }

  @JvmField
  public val `lambda-5`: @Composable () -> Unit = @Composable { Chevron() }

  @JvmField
  public val `lambda-6`: @Composable () -> Unit = @Composable { Chevron() }

  @JvmField
  public val `lambda-7`: @Composable () -> Unit = @Composable {
    // Label reads "lyrics matched online".
    ValueText("在线匹配的歌词")
  }
}
