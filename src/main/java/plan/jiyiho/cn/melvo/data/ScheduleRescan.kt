package plan.jiyiho.cn.melvo.data

import android.content.Context
import kotlinx.coroutines.delay

// Waits, then re-reads unless a scan is already running.
internal suspend fun scheduleRescan(waitMs: Long, ctx: Context) {
    delay(waitMs)
    // Checked only after the delay, so a scan started during the wait suppresses this rescan.
    if (MelvoStore.scanInFlight) return
    // Wrapped in runCatching so a failed background rescan is ignored.
    runCatching {
        // Priming is skipped until noPrimeBefore has passed.
        MelvoStore.refresh(
            ctx,
            skipPrime = System.currentTimeMillis() < MelvoStore.noPrimeBefore,
        )
    }
}
