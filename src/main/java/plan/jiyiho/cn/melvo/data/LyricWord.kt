package plan.jiyiho.cn.melvo.data

/** 一个逐字/逐词标记：与 t/end 对齐的原文片段。 */
data class LyricWord(
    val t: Float,
    val end: Float,
    val charStart: Int,
    val chars: Int,
)
