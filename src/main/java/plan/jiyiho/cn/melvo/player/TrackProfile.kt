/*
 * Decodes the first and last SPAN_MS of an audio track into 50 ms RMS envelope windows, then works
 * out where audible sound starts, where it last stops, and whether the ending fades out. The entry
 * point of first checks an LRU cache keyed by uri and duration. On a miss, analyze calls decode
 * twice, once at 0 and once at duration minus SPAN_MS, and tests both envelopes against one shared
 * threshold taken from the louder peak. Any decoding or analysis failure becomes a null result
 * rather than an exception.
 */
package plan.jiyiho.cn.melvo.player

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.LruCache
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/**
 * 每曲解码首/末窗口，测出听觉上真正「有声」的头/尾边界，以及尾部是否淡出。
 * 结果按 uri@时长 缓存。
 */
object TrackProfile {

    /**
     * headMs is measured from the track start; audibleEndMs is an absolute position that analyze
     * clamps into [0, duration].
     */
    data class Profile(val headMs: Long, val audibleEndMs: Long, val tailFading: Boolean)

    /**
     * Holds up to 128 profiles; the same uri with a different duration gets its own entry because
     * the duration is part of the key.
     */
    private val cache = LruCache<String, Profile>(128)

    /** 取首尾各 SPAN_MS 窗的 RMS 包络找静音底噪线（峰×SilenceRatio），连续 MinRun 个窗判有声起/止。 */
    fun of(ctx: Context, uri: Uri, durMs: Long): Profile? {
        if (durMs <= 0L) return null
        val key = "$uri@$durMs"
        cache[key]?.let { return it }
        /**
         * Exceptions from analyze turn into null, and null results are never cached, so a failing
         * track is decoded again on every call.
         */
        val p = runCatching { analyze(ctx, uri, durMs) }.getOrNull() ?: return null
        cache.put(key, p)
        return p
    }

    private fun analyze(ctx: Context, uri: Uri, durationMs: Long): Profile? {
        val head = decode(ctx, uri, 0L, SPAN_MS) ?: return null
        // For tracks shorter than SPAN_MS, t0 is 0 and the tail window covers the same audio as
        // the head window.
        val t0 = maxOf(0L, durationMs - SPAN_MS)
        val tail = decode(ctx, uri, t0, SPAN_MS) ?: return null
        val peak = maxOf(head.peak, tail.peak)
        // If both envelopes are entirely zero, the result reports no head silence, the full
        // duration as audible and no fade.
        if (peak <= 0f) return Profile(0L, durationMs, false)
        // Example: a peak RMS of 0.5 gives a threshold of about 0.0079.
        val thresh = peak * SilenceRatio
        // 首部：第一段连续 MinRun 个窗 > 阈值 → 听到声的起点（此前为头静音）
        var consec = 0; var startWin = -1
        for (i in head.win.indices) {
            if (head.win[i] > thresh) consec++ else consec = 0
            // startWin is the first window of the run: if windows 3..6 exceed the threshold,
            // consec reaches 4 at i=6, so startWin=3 and headMs=150.
            if (consec >= MinRun) { startWin = i - (MinRun - 1); break }
        }
        // 尾部：最后一段连续 MinRun 个窗 > 阈值 → 最后有声点（之后为尾静音/淡出）
        var lastAudible = -1; consec = 0
        for (i in tail.win.indices) {
            if (tail.win[i] > thresh) consec++ else consec = 0
            // Each qualifying window overwrites the value with the end of that window, so the last
            // run wins; for a loud run ending at window 110, lastAudible=111 and
            // audibleEndMs=t0+5550.
            if (consec >= MinRun) lastAudible = i + 1
        }
        val headMs = if (startWin >= 0) startWin * WinMs.toLong() else 0L
        val audibleEndMs = if (lastAudible < 0) durationMs else t0 + lastAudible * WinMs.toLong()
        // 淡出：最末至多 40 窗的平均能量低于其前同样多窗的 40%
        val n = tail.win.size
        // With fewer than 2 windows, span is 0 and fading is false; with 160 windows, windows
        // 120..159 are compared against windows 80..119.
        val span = minOf(40, n / 2)
        val fading = span > 0 && avg(tail.win, n - span, n) < avg(tail.win, n - 2 * span, n - span) * 0.4f
        return Profile(headMs, audibleEndMs.coerceIn(0L, durationMs), fading)
    }

    private fun avg(a: FloatArray, from: Int, to: Int): Float {
        // An empty range averages to 0.
        if (to <= from) return 0f
        var s = 0.0; for (i in from until to) s += a[i]; return (s / (to - from)).toFloat()
    }

    private class Env(val win: FloatArray, val peak: Float)

    /** 解码 [startMs, startMs+spanMs) 窗口，按 WinMs 切分算 RMS 包络（仅 PCM16 输出）；失败返回 null。 */
    private fun decode(ctx: Context, uri: Uri, startMs: Long, spanMs: Long): Env? {
        val ex = MediaExtractor(); val info = MediaCodec.BufferInfo()
        var track = -1
        var codec: MediaCodec? = null
        return try {
            ex.setDataSource(ctx, uri, null)
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i); val mime = f.getString(MediaFormat.KEY_MIME) ?: ""
                if (mime.startsWith("audio/")) { track = i; break }     // 取首个 audio/ 轨
            }
            if (track < 0) return null
            val format = ex.getTrackFormat(track)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return null
            ex.selectTrack(track)
            if (startMs > 0) ex.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val c = MediaCodec.createDecoderByType(mime); codec = c; c.configure(format, null, null, 0); c.start()
            val outFormat = c.outputFormat
            val sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
            val encoding = if (outFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                           else AudioFormat.ENCODING_PCM_16BIT
            // Only 16-bit PCM output is measured; any other reported encoding gives null.
            if (encoding != AudioFormat.ENCODING_PCM_16BIT) return null   // 非 PCM16 输出不解
            // This is the sample count per envelope window, all channels. For example, 44100 Hz
            // with 2 channels gives 44100*50/1000*2 = 4410.
            val hop = maxOf(1, sampleRate * WinMs / 1000 * channels)
            // 输入 EOS 后不再送入；输出到达 EOS 才结束（先取完解码器里余下的输出）
            var eos = false; var inEos = false
            var acc = 0.0; var cnt = 0; var elapsedMs = 0L; val out = ArrayList<Float>(162)
            // Stops once enough 50 ms windows cover spanMs or the decoder signals end of output.
            while (!eos && elapsedMs < spanMs) {
                val idx = if (inEos) -1 else c.dequeueInputBuffer(4_000)
                if (idx >= 0) {
                    val buf = c.getInputBuffer(idx)
                    val size = if (buf != null) ex.readSampleData(buf, 0) else -1
                    // A negative size means the extractor has no samples left, so an empty buffer
                    // carrying the end-of-stream flag is queued instead.
                    if (size < 0) { c.queueInputBuffer(idx, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inEos = true }
                    else { c.queueInputBuffer(idx, 0, size, ex.sampleTime, 0); ex.advance() }
                }
                var oi = c.dequeueOutputBuffer(info, 4_000)
                while (oi >= 0 && elapsedMs < spanMs) {
                    if (info.size > 0) {
                        val buf = c.getOutputBuffer(oi)
                        if (buf != null) {
                            buf.position(info.offset); buf.limit(info.offset + info.size)
                            val bytes = ByteArray(info.size); buf.get(bytes)
                            val sb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                            val samples = info.size / 2
                            for (f in 0 until samples) {
                                // Interleaved channels feed the same accumulator, so each window's
                                // RMS mixes all channels.
                                val v = sb.getShort() / 32768f
                                acc += (v * v).toDouble(); cnt++
                                if (cnt >= hop) { out.add(sqrt(acc / cnt).toFloat()); elapsedMs += WinMs; cnt = 0; acc = 0.0 }
                            }
                        }
                    }
                    // Every dequeued buffer is released, including empty ones, so the codec can
                    // reuse it.
                    c.releaseOutputBuffer(oi, false)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) { eos = true; break }
                    oi = c.dequeueOutputBuffer(info, 4_000)
                }
                if (oi == MediaCodec.INFO_TRY_AGAIN_LATER && elapsedMs >= spanMs) break
            }
            // If not even one full window was filled, the result is null, and of also returns null
            // for that track.
            if (out.isEmpty()) null
            else {
                val win = out.toFloatArray()
                var peak = 0f; for (v in win) if (v > peak) peak = v
                Env(win, peak)
            }
        } catch (t: Throwable) { null }
        finally { runCatching { codec?.stop(); codec?.release() }; runCatching { ex.release() } }
    }

    private const val WinMs = 50            // 包络窗口 50ms
    private const val SPAN_MS = 8000L       // 首/尾各解这么多找静音边界
    private const val SilenceRatio = 0.0158f   // 底噪线 = 峰×1.58%
    /**
     * Four 50 ms windows means sound must stay above the threshold for 200 ms.
     */
    private const val MinRun = 4            // 连续 4 窗（200ms）>阈值才算有声
}
