package plan.jiyiho.cn.melvo.data

import android.content.Context

/** Refresh the library without ever failing the caller. */
suspend fun refreshSafely(context: Context) {
    runCatching { MelvoStore.refresh(context) }.onFailure {
        // Marks the library loaded and clears the flag that follows it.
        MelvoStore.update { state -> state.copy(loaded = true, scanning = false) }
    }
}
