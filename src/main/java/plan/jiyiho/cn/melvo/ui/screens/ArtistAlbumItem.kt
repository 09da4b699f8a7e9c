/*
 * Renders one album tile, picked from items by index, as a 110dp-wide column holding a square
 * cover and a one-line name. A tap hands a cover and a title to MvShared.begin under keys built
 * from the album id, then calls onOpenAlbum with that id. The tile's own cover and caption carry
 * the same keys through mvSharedSrc.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import plan.jiyiho.cn.melvo.data.Album
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.motion.MvShared
import plan.jiyiho.cn.melvo.ui.motion.mvSharedSrc
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

internal class ArtistAlbumItem(
    private val items: List<Album>,
    private val pal: MelvoPalette,
    private val onOpenAlbum: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        val a = items[index]
        // Both keys come from the album id, so the tap handler and the drawn tile use the same
        // keys.
        val coverKey = MvShared.albumCover(a.id)
        val titleKey = MvShared.albumTitle(a.id)
        Column(
            Modifier
                .width(110.dp)
                .clickable {
                    // Hand cover and title to the shared transition before opening the album
                    MvShared.begin(
                        MvShared.cover(coverKey, 12.dp, 18.dp) { r ->
                            Cover(a, Modifier.fillMaxSize(), cornerRadius = r)
                        },
                        MvShared.text(titleKey) {
                            // This copy uses MvText.playerTitle, while the caption drawn in the
                            // tile uses MvText.meta.
                            Text(
                                a.name,
                                color = pal.onSurface,
                                style = MvText.playerTitle,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                    )
                    // begin runs before this callback, so the shared elements are handed over
                    // before the album is opened.
                    onOpenAlbum(a.id)
                },
        ) {
            // aspectRatio(1f) on the full 110dp width gives a 110dp square cover, with the same
            // 12dp radius that is passed first to MvShared.cover.
            Cover(a, Modifier.fillMaxWidth().aspectRatio(1f).mvSharedSrc(coverKey), cornerRadius = 12.dp)
            Spacer(Modifier.height(6.dp))
            Text(
                a.name,
                color = pal.onSurface,
                style = MvText.meta,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.mvSharedSrc(titleKey),
            )
        }
    }
}
