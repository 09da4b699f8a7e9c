package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the player style screen.
 */
public object ComposableSingletonsPlayerStyleScreen {
  /**
   * Wide previews come first, then compact ones, both in the order Standard, Am, Ytm.
   */
  @JvmField
  public val standardShotWide: @Composable () -> Unit = @Composable { StandardShotWide() }

  @JvmField
  public val amShotWide: @Composable () -> Unit = @Composable { AmShotWide() }

  @JvmField
  public val ytmShotWide: @Composable () -> Unit = @Composable { YtmShotWide() }

  @JvmField
  public val standardShot: @Composable () -> Unit = @Composable { StandardShot() }

  @JvmField
  public val amShot: @Composable () -> Unit = @Composable { AmShot() }

  @JvmField
  public val ytmShot: @Composable () -> Unit = @Composable { YtmShot() }
}
