package plan.jiyiho.cn.melvo.data

import android.content.Context

// Refresh whose failures are silently ignored.
internal suspend fun refreshQuiet(context: Context) {
    // Failures leave store state untouched, unlike refreshOnLaunch, which sets refreshFailed.
    runCatching { MelvoStore.refresh(context, true) }
}
