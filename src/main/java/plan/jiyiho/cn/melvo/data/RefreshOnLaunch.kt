package plan.jiyiho.cn.melvo.data

import android.content.Context

// Refresh on launch. Wrapped in runCatching so a failure never escapes the
// coroutine; instead it flags the error in AppData and clears the in-progress flag.
internal suspend fun refreshOnLaunch(context: Context, skipPrime: Boolean) {
    // The two leading flags are fixed for every launch; only skipPrime varies per caller.
    runCatching {
        MelvoStore.refresh(context, true, false, skipPrime)
    }.onFailure { MelvoStore.update { it.copy(refreshFailed = true, scanning = false) } }
}
