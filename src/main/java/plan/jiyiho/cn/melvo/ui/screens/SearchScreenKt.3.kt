package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.CoverSpec
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

// Square cover with a one-line title and a one-line meta text below it.
@Composable
private fun GridCard(
    spec: CoverSpec,
    title: AnnotatedString,
    meta: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val p = LocalMelvoPalette.current
    // The caller's modifier sits outside clickable, so its padding or size is part of the tap
    // target, and taps anywhere on cover or text trigger onClick.
    Column(modifier = modifier.clickable(onClick = onClick)) {
        // Width follows the grid column and aspectRatio(1f) sets height equal to width, so a 120dp
        // column gives a 120dp square.
        Cover(
            spec,
            Modifier.fillMaxWidth().aspectRatio(1f),
            Dim.coverRadius,
        )
        Spacer(Modifier.height(6.dp))
        // Title and meta are each capped at one line, so every card keeps the same height and grid
        // rows stay aligned.
        Text(
            text = title,
            style = MvText.item,
            color = p.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = meta,
            style = MvText.meta,
            color = p.secondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
