package plan.jiyiho.cn.melvo

import android.media.AudioTrack
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The device's speaker: it plays what an AudioTrack is given at the track's own rate and takes at most half a
 * second ahead, as a device's audio buffer does (Robolectric's AudioTrack takes everything at once and counts
 * it as played). Tests whose jobs run on the clock of the music, such as a crossfade, play through it.
 */
@Implements(AudioTrack::class)
class Speaker : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var written = 0L
    private var playedBefore = 0L
    private var playingSince = 0L
    private val frameBytes get() = track.channelCount * 2

    private fun played() = minOf(written,
        playedBefore + if (playingSince == 0L) 0 else (System.nanoTime() - playingSince) * track.sampleRate / 1_000_000_000L)

    private fun room(size: Int) = minOf(size.toLong(), (played() + track.sampleRate / 2 - written) * frameBytes)
        .coerceAtLeast(0).toInt() / frameBytes * frameBytes

    private fun stopClock() { playedBefore = played(); playingSince = 0L }

    @Implementation override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean) =
        super.native_write_byte(audioData, offsetInBytes, room(sizeInBytes), format, isBlocking).also { if (it > 0) written += it / frameBytes }

    @Implementation override fun native_write_native_bytes(audioData: ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, blocking: Boolean) =
        super.native_write_native_bytes(audioData, positionInBytes, room(sizeInBytes), format, blocking).also { if (it > 0) written += it / frameBytes }

    @Implementation override fun getPlaybackHeadPosition() = played().toInt()

    @Implementation override fun play() { super.play(); if (playingSince == 0L) playingSince = System.nanoTime() }

    @Implementation protected fun native_pause() = stopClock()

    @Implementation protected fun native_stop() = stopClock()

    @Implementation override fun flush() { super.flush(); written = 0; playedBefore = 0; if (playingSince != 0L) playingSince = System.nanoTime() }
}
