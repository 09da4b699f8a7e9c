package plan.jiyiho.cn.melvo.player

/** 播放器对界面公开的状态；由 PlayerController 构建与更新。 */
data class PlayerState(
    val songId: String? = null,
    val playing: Boolean = false,
    val posSec: Float = 0f,
    val repeat: Int = 0, // 0 关 / 1 列表循环 / 2 单曲循环
    val queue: List<String> = emptyList(),
    val queueIndex: Int = 0,
    val source: String = "",
    val shuffle: Boolean = false,
    val speed: Float = 1f,
    val metaRev: Int = 0,
)
