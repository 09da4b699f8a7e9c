/*
 * Pairs a nullable art URI string with the integer g.
 */
package plan.jiyiho.cn.melvo.ui.components

data class WallTile(val artUri: String?, val g: Int)
