package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Album

/**
 * Pairs an artist name with an album used as its cover and a play count.
 */
private data class LovedArtist(val name: String, val cover: Album, val plays: Int)
