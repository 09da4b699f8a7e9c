/*
 * Suspends while UpdateCheck runs its manual check with the given Context.
 */
package plan.jiyiho.cn.melvo.ui.screens

import android.content.Context
import plan.jiyiho.cn.melvo.data.UpdateCheck

/** Manually-triggered update check. */
suspend fun checkForUpdatesManually(ctx: Context) {
    UpdateCheck.checkManually(ctx)
}
