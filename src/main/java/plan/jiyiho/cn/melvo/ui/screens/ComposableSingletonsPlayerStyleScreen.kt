package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the player style screen.
 */
public object ComposableSingletonsPlayerStyleScreen {
  /**
   * Wide previews come first (1 to 3), then compact ones (4 to 6), both in the order Standard, Am,
   * Ytm.
   */
  @JvmField
  public val `lambda-1`: @Composable () -> Unit = @Composable { StandardShotWide() }

  @JvmField
  public val `lambda-2`: @Composable () -> Unit = @Composable { AmShotWide() }

  @JvmField
  public val `lambda-3`: @Composable () -> Unit = @Composable { YtmShotWide() }

  @JvmField
  public val `lambda-4`: @Composable () -> Unit = @Composable { StandardShot() }

  @JvmField
  public val `lambda-5`: @Composable () -> Unit = @Composable { AmShot() }

  @JvmField
  public val `lambda-6`: @Composable () -> Unit = @Composable { YtmShot() }
}
