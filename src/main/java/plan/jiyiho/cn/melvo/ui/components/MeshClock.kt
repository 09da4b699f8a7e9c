package plan.jiyiho.cn.melvo.ui.components

/** Mesh animation time and the most recently shown frame values. */
internal class MeshClock { var uTime = 0f; var shown: FloatArray? = null }
