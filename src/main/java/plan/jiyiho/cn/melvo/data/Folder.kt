package plan.jiyiho.cn.melvo.data

/** A folder of songs: display name, path, and the ids of the songs in it. */
data class Folder(val name: String, val path: String, val songIds: List<String>)
