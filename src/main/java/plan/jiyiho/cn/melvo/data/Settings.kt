package plan.jiyiho.cn.melvo.data

/**
 * The appearance / playback preferences for the music tab, including the
 * equalizer shape.
 */
data class Settings(
    val themeMode: Int = 0,
    val playerBg: Int = 0,
    val playerMotion: Int = 0,
    val smartTransition: Boolean = false,
    val headerWash: Boolean = false,
    val eqOn: Boolean = false,
    val eqPreset: Int = 0,
    val eqBands: List<Float> = List(7) { 0f }, // 7 bands, all flat by default
    val onlineMode: Boolean = true,
    val playerStyle: Int = 0,
    val lyricView: Int = 0,
    // bottom-tab toggles
    val bottomLabels: Boolean = true, // 底部 · 文字标签
    val bottomLyric: Boolean = true, // 底部 · 全屏歌词
    val bottomQueue: Boolean = true, // 底部 · 播放队列
    val bottomTune: Boolean = true, // 底部 · 调音台
    // library scan filters
    val filterSize: Boolean = true, // 过滤体积过小文件
    val filterDur: Boolean = true, // 过滤时长过短音频
    val filterDurKeep: Boolean = true,
    val filterAmr: Boolean = true, // 过滤录音机生成的 AMR 录音
    val haptics: Boolean = true,
)
