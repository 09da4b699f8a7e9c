package plan.jiyiho.cn.melvo.data

/** A genre and the ids of the songs in it. */
data class Genre(val name: String, val songIds: List<String>)
