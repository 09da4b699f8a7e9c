package plan.jiyiho.cn.melvo.player

import android.content.Context
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Crossfade transitions between consecutive local tracks. A second "sub" ExoPlayer is prepared with the
 * next queue item shortly before the current track ends; the two are blended with an equal-power
 * cosine/sine curve, then the main player jumps to the next item at the sub's position and the sub is
 * parked again. Any state that no longer fits (paused, repeat-one, queue changed) cancels and restores.
 */
object TransitionEngine {
    private const val Idle = 0
    private const val Prepped = 1 // sub prepared with the next item, volume 0
    private const val Fading = 2
    private const val Handing = 3

    private const val PreloadMs = 16_000L // sub prepared early so its bytes are buffered before the cut
    private const val TailRoomMs = 1_000L // the fade ends at least this long before the current audible end

    private const val FadeMs = 5_000L // default crossfade length
    /** Shorter overlap used when the current track already fades out at its tail. */
    private const val ShortFadeMs = 2_000L
    private const val MinFadeMs = 1_500L // below this the overlap isn't worth doing → cut
    private const val MinCurDurMs = 25_000L // only crossfade a track of at least 25s
    private const val MinNextTailMs = 1_500L // the incoming track must still have this much left after the fade
    private const val StepMs = 50L
    private const val HandoverTimeoutMs = 3_000L // stop waiting for the main player to resume after handover

    private var sub: ExoPlayer? = null

    private var state = Idle
    private var generation = 0 // bumped on every cancel and fade start; in-flight fade jobs bail if it changed
    private var job: Job? = null
    private var handAt = 0L // when handover happened
    // Per-boundary analysis, cached so the per-tick maybeStart doesn't re-decode audio.
    private var curProf: TrackProfile.Profile? = null
    private var nextProf: TrackProfile.Profile? = null
    private var profKey = "" // boundary identity (cur mediaId@uri # next mediaId@uri) the profiles were computed for
    private var probe: Job? = null

    /** Drives the state machine; call periodically while playing. */
    fun tick(main: ExoPlayer, ctx: Context, scope: CoroutineScope, onHand: () -> Unit) {
        // Fading has no branch here because the fade coroutine drives that phase and moves the
        // state on to Handing itself.
        when (state) {
            Idle -> prepare(main, ctx, scope)
            Prepped -> maybeStart(main, scope, onHand)
            Handing -> finishHandover(main)
        }
    }

    /** Cancel any pending or running transition. */
    fun invalidate(main: ExoPlayer) { if (state != Idle) cancel(main) }

    /** Phase 1: prepare the sub player early for the upcoming boundary. */
    private fun prepare(main: ExoPlayer, ctx: Context, scope: CoroutineScope) {
        val dur = main.duration
        if (!main.isPlaying || dur <= 0 || dur < MinCurDurMs || main.repeatMode == Player.REPEAT_MODE_ONE) return
        val idx = main.currentMediaItemIndex
        if (idx < 0) return
        val ni = idx + 1
        if (ni >= main.mediaItemCount) return // current is the last track
        if (dur - main.currentPosition > PreloadMs) return // too early — re-check later
        val cur = main.currentMediaItem ?: return
        val next = main.getMediaItemAt(ni)
        val curUri = cur.localConfiguration?.uri
        val nextUri = next.localConfiguration?.uri ?: return
        if (!isPlayable(nextUri)) return // only local sources are crossfaded
        val s = ensureSub(ctx) ?: return
        s.setMediaItem(next)
        s.volume = 0f
        s.prepare()
        state = Prepped
        val key = "${cur.mediaId}@$curUri#${next.mediaId}@$nextUri"
        // The same boundary on a later prepare keeps the cached profiles instead of decoding
        // again.
        if (key != profKey) {
            profKey = key
            curProf = null
            nextProf = null
            probe?.cancel()
            probe = scope.launch {
                // s.duration is unset until the sub player prepares; wait briefly so it is known.
                var nextDurMs = C.TIME_UNSET
                var waitedMs = 0
                // Polls every 100 ms for up to 2 s; if the duration is still unknown, the sub's
                // current value is passed as is.
                while (nextDurMs <= 0L && waitedMs < 2000) { nextDurMs = s.duration; delay(100L); waitedMs += 100 }
                val curProfile = withContext(Dispatchers.IO) { if (curUri != null) TrackProfile.of(ctx, curUri, dur) else null }
                val nextProfile = withContext(Dispatchers.IO) { TrackProfile.of(ctx, nextUri, if (nextDurMs > 0) nextDurMs else s.duration) }
                // The profiles are stored only if this boundary is still pending; a cancel
                // meanwhile resets the state to Idle.
                if (state == Prepped || state == Fading) { curProf = curProfile; nextProf = nextProfile } // still this boundary?
            }
        }
    }

    /** Phase 2: start the fade once the position is in range and the fade fits the room left. */
    private fun maybeStart(main: ExoPlayer, scope: CoroutineScope, onHand: () -> Unit) {
        if (!main.isPlaying) { cancel(main); return }
        if (main.repeatMode == Player.REPEAT_MODE_ONE) { cancel(main); return }
        val idx = main.currentMediaItemIndex
        val s = sub ?: return
        val ni = idx + 1
        val next = if (ni < main.mediaItemCount) main.getMediaItemAt(ni) else null
        val subItem = s.currentMediaItem
        // The sub no longer matches the next queue item, so the queue changed.
        if (next == null || subItem == null || subItem.mediaId != next.mediaId) { cancel(main); return }
        var end = main.duration
        if (end <= 0) { cancel(main); return }
        val cp = curProf
        // Use the current track's audible end when the analysis found a plausible one.
        if (cp != null) {
            val audibleEnd = cp.audibleEndMs
            // An audible end under 2 s is treated as implausible, and the container duration is
            // kept.
            if (audibleEnd >= 2_000L && audibleEnd < end) end = audibleEnd
        }
        val room = end - main.currentPosition
        // Waits until no more than 6,000 ms (FadeMs + TailRoomMs) remain before the end.
        if (room > FadeMs + TailRoomMs) return
        // For example, room 5,800 ms gives min(5,000, 4,800) = 4,800 ms, or 2,000 ms when the tail
        // already fades.
        val fade = minOf(if (cp != null && cp.tailFading) ShortFadeMs else FadeMs, room - TailRoomMs)
        if (fade < MinFadeMs) { cancel(main); return }
        // Skip the incoming track's quiet intro.
        val head = nextProf?.headMs?.coerceAtLeast(0L) ?: 0L
        val subDur = s.duration
        // The incoming track must cover its skipped head, the whole fade, and at least
        // MinNextTailMs more.
        if (subDur > 0 && subDur - head >= MinNextTailMs + fade) {
            startFade(main, s, ni, fade, head, scope, onHand)
            return
        }
        cancel(main)
    }

    private fun startFade(
        main: ExoPlayer,
        s: ExoPlayer,
        nextIdx: Int,
        fadeMs: Long,
        headMs: Long,
        scope: CoroutineScope,
        onHand: () -> Unit
    ) {
        // Taking a fresh generation means any later cancel, which bumps it again, makes this job
        // stop before it touches either player's volume or does the handover.
        val g = ++generation
        state = Fading
        s.seekTo(headMs)
        s.playWhenReady = true
        job = scope.launch {
            val t0 = System.currentTimeMillis()
            var completed = false
            // If the main player stops playing mid-fade, completed stays false and the fade is
            // cancelled rather than handed over.
            while (isActive && generation == g && main.isPlaying) {
                val p = (System.currentTimeMillis() - t0).toFloat() / fadeMs
                if (p >= 1f) { completed = true; break }
                // p maps 0..1 onto 0..π/2. Cos² + sin² = 1 keeps combined power constant; at p =
                // 0.5 both volumes are about 0.707.
                val th = p * (Math.PI / 2)
                main.volume = cos(th).toFloat() // outgoing fades out
                s.volume = sin(th).toFloat() // incoming fades in
                delay(StepMs)
            }
            // A changed generation means cancel already restored the volumes and parked the sub,
            // so nothing else should be touched.
            if (generation != g) return@launch
            if (!completed) { cancel(main); return@launch }
            // Hand over: the main player continues the next item where the sub is now.
            val pos = s.currentPosition
            // onHand runs before the main player seeks to the next item.
            onHand()
            runCatching { s.volume = 0f }
            // Continuing from the sub's position avoids replaying the skipped intro and the
            // faded-in part.
            main.seekTo(nextIdx, pos)
            main.volume = 1f
            main.play()
            handAt = System.currentTimeMillis()
            state = Handing
        }
    }

    /** Phase 3: park the sub once the main player plays again, with a hard timeout. */
    private fun finishHandover(main: ExoPlayer) {
        val playing = main.isPlaying
        // After HandoverTimeoutMs the sub is parked even if the main player never resumed.
        val timedOut = System.currentTimeMillis() - handAt > HandoverTimeoutMs
        if (!playing && !timedOut) return // handover still in flight
        sub?.let { runCatching { it.playWhenReady = false; it.volume = 0f; it.clearMediaItems() } }
        curProf = null; nextProf = null; profKey = ""
        state = Idle
    }

    /** Cancel everything, park the sub and restore the main volume. */
    private fun cancel(main: ExoPlayer) {
        // Bumping the generation makes an in-flight fade job return at its next check without
        // handing over.
        generation++
        job?.cancel(); job = null
        probe?.cancel(); probe = null
        sub?.let { runCatching { it.playWhenReady = false; it.volume = 0f; it.clearMediaItems() } }
        runCatching { main.volume = 1f }
        curProf = null; nextProf = null; profKey = ""
        state = Idle
    }

    private fun isPlayable(uri: Uri?) =
        uri != null && (uri.scheme == "content" || uri.scheme == "file")

    private fun ensureSub(ctx: Context): ExoPlayer? = runCatching {
        // A single sub player is reused. Passing false for audio focus keeps it from taking focus
        // from the main player, and a build failure returns null so no transition is prepared.
        sub ?: ExoPlayer.Builder(ctx.applicationContext)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), false)
            .setHandleAudioBecomingNoisy(false)
            .build().also { sub = it }
    }.getOrNull()
}
