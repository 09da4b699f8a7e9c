/*
 * Defines the app's text styles as TextStyle values. Every style uses the same fontFamily base and
 * differs only in size, weight, letter spacing and line height.
 */
package plan.jiyiho.cn.melvo.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 文字样式 */
object MvText {
    /**
     * It pairs small 11.sp text with 3.sp tracking, the widest letter spacing in this set.
     */
    val brand = TextStyle(fontFamily = base, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 3.sp)
    val hero = TextStyle(fontFamily = base, fontSize = 26.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp)
    val heroSub = TextStyle(fontFamily = base, fontSize = 13.sp, fontWeight = FontWeight.Normal, letterSpacing = 0.5.sp)
    val section = TextStyle(fontFamily = base, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    val sectionSub = TextStyle(fontFamily = base, fontSize = 11.sp, fontWeight = FontWeight.Normal, letterSpacing = 1.sp)
    val title = TextStyle(fontFamily = base, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    /**
     * item and itemActive share 14.sp, so making a row active changes only the weight, from Medium
     * to SemiBold.
     */
    val item = TextStyle(fontFamily = base, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    val itemActive = TextStyle(fontFamily = base, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    val meta = TextStyle(fontFamily = base, fontSize = 12.sp, fontWeight = FontWeight.Normal)
    val caption = TextStyle(fontFamily = base, fontSize = 11.sp, fontWeight = FontWeight.Normal, letterSpacing = 0.5.sp)
    val tiny = TextStyle(fontFamily = base, fontSize = 10.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.5.sp)
    val playerTitle = TextStyle(fontFamily = base, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp)
    val playerArtist = TextStyle(fontFamily = base, fontSize = 13.sp, fontWeight = FontWeight.Normal)
    /**
     * It has the same 20.sp size as playerTitle, but its lineHeight is 24.sp instead of 28.sp,
     * which keeps wrapped lyric lines tighter.
     */
    val lyricLine = TextStyle(fontFamily = base, fontSize = 20.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp)
    /**
     * It is identical to item in size and weight.
     */
    val button = TextStyle(fontFamily = base, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    /**
     * It matches caption except for its 12.sp size.
     */
    val number = TextStyle(fontFamily = base, fontSize = 12.sp, fontWeight = FontWeight.Normal, letterSpacing = 0.5.sp)
}
