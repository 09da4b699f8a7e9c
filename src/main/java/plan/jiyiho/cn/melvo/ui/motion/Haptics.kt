/*
 * Connects the shared haptic channel to the current view for as long as this host stays in
 * composition. It copies the stored user setting into MvHaptics and installs the view's click
 * feedback only when the system haptic setting allows it.
 */
package plan.jiyiho.cn.melvo.ui.motion

import android.provider.Settings
import android.view.HapticFeedbackConstants
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import plan.jiyiho.cn.melvo.data.MelvoStore

/**
 * Compose 宿主:把当前 [android.view.View] 的 `performHapticFeedback` 接到 [MvHaptics],
 * 并同步 Melvo 设置里的「触感反馈」开关。
 * composition 活着就生效;安全读系统 `haptic_feedback_enabled`(读不到视作允许)。
 */
@Composable
fun MvHapticsHost() {
    val view = LocalView.current
    val cr = LocalContext.current.contentResolver
    // Keyed on view and resolver, so a new view installs the channel again; on disposal,
    // installing with false clears the channel.
    DisposableEffect(view, cr) {
        MvHaptics.enabled = MelvoStore.hapticsOn()
        val sysOn = runCatching {
            Settings.System.getInt(cr, "haptic_feedback_enabled", 1) == 1
        }.getOrDefault(true)
        MvHaptics.install(sysOn) { view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK) }
        onDispose { MvHaptics.install(false) {} }
    }
}
