package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** 一个文字槽的动画状态：位置 x、进入 enter 与退出 exit。 */
private class WordSlot(
    val ch: String,
    val x: Animatable<Float, AnimationVector1D>,
    val enter: Animatable<Float, AnimationVector1D>,
    val exit: Animatable<Float, AnimationVector1D>,
)
