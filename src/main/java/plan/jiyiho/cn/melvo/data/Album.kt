/*
 * An album's catalog fields plus the cover colors, style and optional art uri.
 */
package plan.jiyiho.cn.melvo.data

data class Album(
    val id: String,
    val name: String,
    val artist: String,
    val year: Int,
    val tracks: Int,
    override val c1: Int,
    override val c2: Int,
    override val style: Int,
    override val artUri: String? = null
) : CoverSpec
