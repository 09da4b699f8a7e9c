package plan.jiyiho.cn.melvo.data

/**
 * What a track is — metadata + play stats.
 */
data class Song(
    val id: String,
    val name: String,
    val albumId: String,
    val durSec: Int,
    val plays: Int,
    val liked: Boolean,
    val added: String,
    val uri: String = "",
    val path: String = "",
    val fullPlays: Int = 0, // times played through to the end
)
