package plan.jiyiho.cn.melvo.data

/**
 * 单行歌词。
 *
 * tSec 为 null 时退化用 [t]。
 */
data class LrcLine(
    val t: Int,
    val text: String,
    val words: List<LyricWord>? = null,
    val translit: String? = null,
    val trans: String? = null,
    val tSec: Float? = null,
) {
    /**
     * tSec overrides t whenever it is set; t=12 alone yields 12.0.
     */
    val start: Float get() = tSec ?: t.toFloat()
}
