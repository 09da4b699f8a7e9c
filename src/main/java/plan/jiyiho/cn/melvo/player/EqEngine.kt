package plan.jiyiho.cn.melvo.player

import android.content.Context
import android.media.audiofx.Equalizer
import kotlin.math.abs
import kotlin.math.ln
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.BuiltIns

/**
 * 把 MelvoStore 的 eqOn / eqBands（BuiltIns.eqFreqs 上的七段，单位 dB）写到播放器音频会话上的
 * [Equalizer]。设备段数与七段不同时，每个设备段取中心频率最近的一段。
 */
object EqEngine {
    private var eq: Equalizer? = null

    /** 已挂上音频会话。 */
    val attached: Boolean get() = eq != null

    /** 设备均衡器的实际段数；未挂上时为 0。 */
    var realBandCount: Int = 0
        private set

    fun attach(context: Context, audioSessionId: Int) {
        val e = runCatching { Equalizer(0, audioSessionId) }.getOrNull() ?: return
        eq = e
        realBandCount = runCatching { e.numberOfBands.toInt() }.getOrDefault(0)
        sync()
    }

    /** 按当前设置重写开关与各段增益。 */
    fun sync() {
        val e = eq ?: return
        val s = MelvoStore.state.value.settings
        runCatching {
            e.enabled = s.eqOn
            if (!s.eqOn) return
            val range = e.bandLevelRange
            for (b in 0 until realBandCount) {
                val db = s.eqBands.getOrElse(bandFor(e, b)) { 0f }
                val mb = (db * 100).toInt().coerceIn(range[0].toInt(), range[1].toInt())
                e.setBandLevel(b.toShort(), mb.toShort())
            }
        }
    }

    private fun bandFor(e: Equalizer, b: Int): Int {
        val hz = e.getCenterFreq(b.toShort()) / 1000.0 // milliHz → Hz
        val freqs = BuiltIns.eqFreqs
        if (hz <= 0) return b * freqs.size / realBandCount
        return freqs.indices.minByOrNull { abs(ln(freqs[it].toDouble()) - ln(hz)) } ?: 0
    }
}
