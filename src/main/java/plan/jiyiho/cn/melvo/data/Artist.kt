package plan.jiyiho.cn.melvo.data

/** 艺术家及其歌曲 id 列表 */
data class Artist(
    val name: String,
    val songIds: List<String>,
    override val c1: Int,
    override val c2: Int,
    override val style: Int,
    override val artUri: String? = null
) : CoverSpec
