package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

/** 整图烘焙结果：烘焙出的位图 `image` 与按列记录的 `cols`。 */
private class SigBake(val image: ImageBitmap, val cols: Array<IntArray>)
