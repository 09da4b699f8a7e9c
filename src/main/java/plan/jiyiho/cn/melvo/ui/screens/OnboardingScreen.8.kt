package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

// Draws one benefit with an icon, a title and a subtitle; every row after the first
// gets a divider line above it.
@Composable
private fun BenefitRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    index: Int,
) {
    val palette = LocalMelvoPalette.current
    Column {
        // Any index of zero or below counts as the first row and gets no divider, so rows stacked
        // in a list share one line between neighbours and none sits above the top row.
        if (index > 0) {
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(palette.divider),
            )
        }
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 21.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The clip and the border use the same 13.dp rounded shape so the background fill and
            // the outline follow one curve. Clipping comes before background, so the fill is drawn
            // rounded.
            Box(
                modifier =
                    Modifier
                        .size(42.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(palette.background)
                        .border(1.dp, palette.divider, RoundedCornerShape(13.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The 21.dp icon is centred in the 42.dp tile, leaving 10.5.dp on each side. A
                // null description keeps the icon silent to screen readers, so only the title and
                // subtitle are read.
                Icon(icon, contentDescription = null, tint = palette.secondary, modifier = Modifier.size(21.dp))
            }
            Spacer(modifier = Modifier.width(16.dp))
            Column {
                Text(
                    text = title,
                    style =
                        TextStyle(
                            color = palette.onSurface,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                )
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    text = subtitle,
                    style =
                        TextStyle(
                            color = palette.secondary,
                            fontSize = 12.5.sp,
                        ),
                )
            }
        }
    }
}
