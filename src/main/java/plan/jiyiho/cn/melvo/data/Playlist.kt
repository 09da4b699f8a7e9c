package plan.jiyiho.cn.melvo.data

/** 用户歌单：名称、歌曲 id 列表与封面两色/样式；created 为 yyyy-MM-dd。 */
data class Playlist(
    val id: String,
    val name: String,
    val songIds: List<String>,
    override val c1: Int,
    override val c2: Int,
    override val style: Int,
    val created: String,
) : CoverSpec
