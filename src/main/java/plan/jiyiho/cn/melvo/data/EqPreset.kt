package plan.jiyiho.cn.melvo.data

/** Named equalizer preset with one value per band. */
data class EqPreset(val name: String, val bands: List<Float>)
