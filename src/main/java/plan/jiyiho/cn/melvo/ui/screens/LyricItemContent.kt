/*
 * Renders one lyric row inside a lazy list. Rows fade, shrink and blur by their distance from the
 * current index, and all three effects fade out while the hold state is on. The class takes shared
 * mutable states at construction, and invoke composes the row for one item index. Reading
 * currentIndex and holding during composition retargets the animations, while the progress
 * fractions are read only at draw time, so the highlight redraws without recomposing. The current
 * row stacks a dimmed full text under a second copy clipped to the sung range; tapping any row
 * zeroes holdUntil and seeks to the row's start.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.MultiParagraph
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.LrcLine
import plan.jiyiho.cn.melvo.ui.theme.MvMotion
import plan.jiyiho.cn.melvo.ui.theme.MvText

/**
 * The mutable states belong to the caller and are only read here, except holdUntil, which a tap
 * sets to zero. subMode picks the secondary line: 1 shows the transliteration, 2 shows the
 * translation, and any other value shows none.
 */
private class LyricItemContent(
    private val items: List<LrcLine>,
    private val currentIndex: MutableIntState,
    private val densityValue: Float,
    private val subMode: Int,
    private val onSeekTo: (Long) -> Unit,
    private val holding: MutableState<Boolean>,
    private val canBlur: Boolean,
    private val holdUntil: MutableLongState,
    private val fg: Color,
    private val lyStyle: TextStyle,
    private val fgSub: Color,
    private val karaoke: Boolean,
    private val wordFrac: MutableFloatState,
    private val lineFrac: MutableFloatState,
) {
    /**
     * The LazyItemScope parameter is not used by the body. i must be a valid index into items, or
     * items[i] throws.
     */
    @Composable
    operator fun invoke(it: LazyItemScope, i: Int) {
        val line = items[i]
        // A negative current index means no row is current, so every row counts as distance 9.
        // That gives the largest blur and the longest stagger delay. For example, current 5 and i
        // 8 give dist 3.
        val dist = if (currentIndex.intValue < 0) 9 else kotlin.math.abs(i - currentIndex.intValue)
        val isCur = i == currentIndex.intValue
        // 清晰态：holding 时歌词"变清晰"。
        //   透明度/缩放/模糊 三个动画 target 全部叠加 clear 混合：
        //     clear=0 → 走 dist 逻辑
        //     clear=1 → 所有行 opacity 1.0/scale 1.0/blur 0
        val clear by animateFloatAsState(
            targetValue = if (holding.value) 1f else 0f,
            animationSpec = tween(280),
            label = "amLyClear$i",
        )
        // stagger 仅非 cur 行有（cur 行立即响应，无延迟），按距离递增，最多 4 档；
        //   clear=0 时输出与 dist 逻辑一致。
        val alpha by animateFloatAsState(
            targetValue = (if (isCur) 1f else 0.3f) * (1f - clear) + clear,
            animationSpec = tween(
                durationMillis = if (isCur) 600 else 500,
                delayMillis = if (isCur) 0 else 100 + ((dist - 1).coerceAtMost(4) * 40),
                easing = MvMotion.focus,
            ),
            label = "amLyAlpha$i",
        )
        // This uses the same clear blend as alpha: with clear 0.5, a non-current row targets 0.95
        // × 0.5 + 0.5 = 0.975. The delay for non-current rows is 100 + min(dist − 1, 4) × 40 ms,
        // so dist 1 waits 100 ms, dist 3 waits 180 ms, and dist 5 or more waits 260 ms.
        val scale by animateFloatAsState(
            targetValue = (if (isCur) 1f else 0.95f) * (1f - clear) + clear,
            animationSpec = tween(
                durationMillis = if (isCur) 600 else 500,
                delayMillis = if (isCur) 0 else 100 + ((dist - 1).coerceAtMost(4) * 40),
                easing = MvMotion.focus,
            ),
            label = "amLyScale$i",
        )
        // 按行远近模糊渐退(同样叠加 clear 段归零)
        val blur by animateFloatAsState(
            targetValue = (
                when (dist) {
                    // Each step is multiplied by densityValue and by (1 − clear). For example,
                    // dist 2 at density 3 gives a radius of 6 with clear 0, and 0 with clear 1.
                    0 -> 0f
                    1 -> 1.1f
                    2 -> 2.0f
                    3 -> 3.0f
                    else -> 3.65f
                }
            ) * densityValue * (1f - clear),
            animationSpec = tween(
                durationMillis = 300,
                delayMillis = if (isCur) 0 else 100 + ((dist - 1).coerceAtMost(4) * 40),
                easing = MvMotion.focus,
            ),
            label = "amLyBlur$i",
        )
        // subText is nullable either way, so a missing transliteration or translation simply omits
        // the lower line.
        val subText = when (subMode) {
            1 -> line.translit
            2 -> line.trans
            else -> null
        }
        val lineTextForCur = line.text

        Box(
            Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    this.alpha = alpha
                    scaleX = scale
                    scaleY = scale
                    // A blur effect is attached only when canBlur is true and the animated radius
                    // is above zero. Otherwise the render effect is cleared, so the current row
                    // and fully cleared rows get no blur pass.
                    renderEffect = if (canBlur && blur > 0f) BlurEffect(blur, blur) else null
                } // 透明度→缩放→模糊，一并作用文字+其下译文
                .clip(RoundedCornerShape(12.dp))
                // 整段可点 seek：点任意处跳到这句的起点。
                .clickable {
                    // holdUntil is reset before the seek callback runs. line.start is multiplied
                    // by 1000 and truncated, so 12.5 becomes 12500.
                    holdUntil.longValue = 0L
                    onSeekTo((line.start * 1000).toLong())
                }
                .padding(horizontal = 8.dp, vertical = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Column(Modifier.fillMaxWidth()) {
                if (isCur) {
                    // 当前句：逐词(卡拉OK，强调色扫过已唱部分)/整句强调 二选一
                    // 底层整句的透明度随 clear 从 0.42 增至 1.0。
                    val curFontScale = 0.42f + 0.58f * clear
                    // 文字排版结果，供高亮层按字符范围裁剪
                    val multiParagraphState = remember(lineTextForCur) { mutableStateOf<MultiParagraph?>(null) }
                    Box(
                        Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // This is the base layer, drawn with fg at alpha curFontScale. That alpha
                        // is 0.42 when clear is 0, 0.71 at 0.5, and fully opaque at 1.
                        Text(
                            text = lineTextForCur,
                            color = fg.copy(alpha = curFontScale),
                            textAlign = TextAlign.Start,
                            style = lyStyle,
                        )
                        // 高亮层：只绘制已唱部分
                        Text(
                            text = lineTextForCur,
                            modifier = Modifier
                                .fillMaxWidth()
                                .graphicsLayer {
                                    // Forces this text into its own offscreen layer, which is then
                                    // composited over the base text beneath it.
                                    compositingStrategy = CompositingStrategy.Offscreen
                                }
                                .drawWithContent {
                                    // Nothing is highlighted until onTextLayout has stored a
                                    // layout. A new line text gets a fresh state through remember,
                                    // so the first frame of each line shows only the base layer.
                                    val paragraph = multiParagraphState.value ?: return@drawWithContent
                                    // Taking the larger of the selected fraction and clear means
                                    // holding highlights the whole line. end is length × progress,
                                    // truncated and clamped: a 10-character line at 0.37
                                    // highlights 3 characters, and a progress above 1 still stops
                                    // at 10.
                                    val progress = maxOf(
                                        if (karaoke) wordFrac.floatValue else lineFrac.floatValue,
                                        clear,
                                    )
                                    val end = (line.text.length * progress).toInt().coerceIn(0, line.text.length)
                                    if (end > 0) {
                                        // getPathForRange outlines characters 0 until end, and
                                        // only the part of the full-colour text inside that
                                        // outline is drawn.
                                        clipPath(paragraph.getPathForRange(0, end)) {
                                            this@drawWithContent.drawContent()
                                        }
                                    }
                                },
                            color = fg,
                            textAlign = TextAlign.Start,
                            onTextLayout = { multiParagraphState.value = it.multiParagraph },
                            style = lyStyle,
                        )
                    }
                } else {
                    // 非当前行：单段 Text，Start 对齐
                    Text(lineTextForCur, color = fg, textAlign = TextAlign.Start, style = lyStyle, modifier = Modifier.fillMaxWidth())
                }
                // The secondary line appears under every row, current or not. It is capped at one
                // line with an ellipsis and sits 5 dp below the lyric.
                subText?.let {
                    Text(
                        it, color = fgSub, style = MvText.item, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Start,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 5.dp),
                    )
                }
            }
        }
    }
}
