package plan.jiyiho.cn.melvo.data

/** 内置常量：封面配色（c1 深、c2 浅）、均衡器七段频点与预设。 */
object BuiltIns {
    val coverPalettes: List<Pair<Int, Int>> = listOf(
        0xFF3E4A45.toInt() to 0xFFA2ACA1.toInt(),
        0xFF4A3F5C.toInt() to 0xFFB7A9C9.toInt(),
        0xFF5C3D3A.toInt() to 0xFFD1A39B.toInt(),
        0xFF2F4858.toInt() to 0xFF9DB7C7.toInt(),
        0xFF5B4A2E.toInt() to 0xFFD4BE8F.toInt(),
        0xFF3B5249.toInt() to 0xFF9FC2B1.toInt(),
        0xFF4D2C3D.toInt() to 0xFFC99AB2.toInt(),
        0xFF2C3E50.toInt() to 0xFF95A5B6.toInt(),
        0xFF6B4E3D.toInt() to 0xFFE0BFA5.toInt(),
        0xFF34495E.toInt() to 0xFFAEC0CF.toInt(),
    )

    /** 七段中心频率（Hz），与 Settings.eqBands 一一对应。 */
    val eqFreqs: List<Int> = listOf(60, 150, 400, 1000, 2400, 6000, 15000)

    /** 下标 0 为平直（重置用）。 */
    val eqPresets: List<EqPreset> = listOf(
        EqPreset("原声", List(7) { 0f }),
        EqPreset("流行", listOf(-1f, 2f, 4f, 4f, 2f, -1f, -1f)),
        EqPreset("摇滚", listOf(3f, 1f, -2f, -1f, 1f, 3f, 3f)),
        EqPreset("古典", listOf(4f, 2f, 0f, -2f, 0f, 2f, 4f)),
        EqPreset("人声增强", listOf(-2f, 0f, 2f, 4f, 4f, 2f, 0f)),
    )
}
