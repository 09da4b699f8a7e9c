package plan.jiyiho.cn.melvo.data

/** 封面参数：两种颜色、样式与可选的图片 uri */
interface CoverSpec {
    /**
     * Implementers must supply both colors and style; only artUri has a default.
     */
    val c1: Int
    val c2: Int
    val style: Int
    // 封面图片 uri，默认 null
    val artUri: String? get() = null
    // Cover 叠加的花纹类型，随 style
    val pattern: Int get() = style

    companion object {
        const val PATT_STRIPES = 1
        const val PATT_FINE = 2
    }
}
