package plan.jiyiho.cn.melvo

import android.Manifest
import android.app.Activity
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.delay
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.MelvoApp
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

@Composable
private fun SilentLibrary(fromExternal: Boolean = false) {
    val context = LocalContext.current
    val state by MelvoStore.state.collectAsState()
    // Reruns when onboarded changes; nothing scans before onboarding or without the permission,
    // which is never requested here.
    LaunchedEffect(state.onboarded) {
        if (state.onboarded) {
            // From Android 13, audio access uses READ_MEDIA_AUDIO instead of
            // READ_EXTERNAL_STORAGE.
            val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_AUDIO
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            }
            if (ContextCompat.checkSelfPermission(context, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                if (!fromExternal) {
                    MelvoStore.refreshOnLaunch(context)
                } else {
                    // Give an externally launched start some time before rescanning the library
                    delay(4000L)
                    MelvoStore.refreshOnLaunch(context, true)
                }
            }
        }
    }
    MelvoApp()
}

@Composable
private fun SystemBarTuner() {
    val palette = LocalMelvoPalette.current
    val context = LocalContext.current
    val activity = context as? Activity
    // Runs after every recomposition, so icons follow palette changes.
    SideEffect {
        if (activity != null) {
            val window = activity.window ?: return@SideEffect
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            // Dark palette gets light icons, light palette dark ones.
            controller.isAppearanceLightStatusBars = !palette.isDark
        }
    }
}
