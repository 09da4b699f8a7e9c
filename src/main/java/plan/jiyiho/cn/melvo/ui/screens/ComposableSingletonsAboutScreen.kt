/*
 * Holds three separate lambdas that each draw Chevron() with no arguments; each field keeps one
 * lambda instance for the object's lifetime.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the about screen.
 */
public object ComposableSingletonsAboutScreen {
  @JvmField
  public val `lambda-1`: @Composable () -> Unit = @Composable { Chevron() }

  @JvmField
  public val `lambda-2`: @Composable () -> Unit = @Composable { Chevron() }

  @JvmField
  public val `lambda-3`: @Composable () -> Unit = @Composable { Chevron() }
}
