/*
 * Maps short names used across the UI to Material icon vectors, in an Outlined group and a Filled
 * group with one entry. Each property is a getter that reads the library icon on every access and
 * stores nothing here, so changing the right-hand side changes the icon wherever the name is used.
 * Names are the library icon names in lower camel case.
 */
package plan.jiyiho.cn.melvo.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.automirrored.outlined.QueueMusic
import androidx.compose.material.icons.automirrored.outlined.Sort
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.Album
import androidx.compose.material.icons.outlined.BlurOn
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FormatPaint
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Headset
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material.icons.outlined.Lyrics
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Shuffle
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.SkipPrevious
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Vibration
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.ui.graphics.vector.ImageVector

/** 应用用到的 Material 图标（material-icons-extended）。 */
object MvIcons {
    /**
     * Outlined holds 35 entries; four of them, article, queueMusic, sort and volumeOff, come from
     * Icons.AutoMirrored, which flips them in right-to-left layouts.
     */
    object Outlined {
        /**
         * Entries run in alphabetical order of name; new ones should go in their place in that
         * order.
         */
        val alarm: ImageVector get() = Icons.Outlined.Alarm
        val album: ImageVector get() = Icons.Outlined.Album
        /**
         * article, like the other auto-mirrored entries, is imported from the automirrored
         * package, not the outlined one.
         */
        val article: ImageVector get() = Icons.AutoMirrored.Outlined.Article
        val blurOn: ImageVector get() = Icons.Outlined.BlurOn
        val chevronRight: ImageVector get() = Icons.Outlined.ChevronRight
        val download: ImageVector get() = Icons.Outlined.Download
        /**
         * dragHandle ends each YtmPlayer queue row and is drawn at 20dp.
         */
        val dragHandle: ImageVector get() = Icons.Outlined.DragHandle
        /**
         * folder is used for every row of the onboarding folder sheet, including the row that
         * opens the picker.
         */
        val folder: ImageVector get() = Icons.Outlined.Folder
        val formatPaint: ImageVector get() = Icons.Outlined.FormatPaint
        /**
         * graphicEq marks the current queue row in YtmPlayer and is laid over that row's cover.
         */
        val graphicEq: ImageVector get() = Icons.Outlined.GraphicEq
        val groups: ImageVector get() = Icons.Outlined.Groups
        val headset: ImageVector get() = Icons.Outlined.Headset
        val history: ImageVector get() = Icons.Outlined.History
        val language: ImageVector get() = Icons.Outlined.Language
        val libraryMusic: ImageVector get() = Icons.Outlined.LibraryMusic
        val lyrics: ImageVector get() = Icons.Outlined.Lyrics
        val musicNote: ImageVector get() = Icons.Outlined.MusicNote
        val openInBrowser: ImageVector get() = Icons.Outlined.OpenInBrowser
        val palette: ImageVector get() = Icons.Outlined.Palette
        val personOff: ImageVector get() = Icons.Outlined.PersonOff
        val phoneIphone: ImageVector get() = Icons.Outlined.PhoneIphone
        val playCircleOutline: ImageVector get() = Icons.Outlined.PlayCircleOutline
        val queueMusic: ImageVector get() = Icons.AutoMirrored.Outlined.QueueMusic
        val repeat: ImageVector get() = Icons.Outlined.Repeat
        val shield: ImageVector get() = Icons.Outlined.Shield
        val shuffle: ImageVector get() = Icons.Outlined.Shuffle
        val skipNext: ImageVector get() = Icons.Outlined.SkipNext
        val skipPrevious: ImageVector get() = Icons.Outlined.SkipPrevious
        val sort: ImageVector get() = Icons.AutoMirrored.Outlined.Sort
        val translate: ImageVector get() = Icons.Outlined.Translate
        /**
         * tune is the button under the YtmPlayer controls that calls onTune.
         */
        val tune: ImageVector get() = Icons.Outlined.Tune
        val vibration: ImageVector get() = Icons.Outlined.Vibration
        val volumeOff: ImageVector get() = Icons.AutoMirrored.Outlined.VolumeOff
        val wifi: ImageVector get() = Icons.Outlined.Wifi
        val wifiOff: ImageVector get() = Icons.Outlined.WifiOff
    }

    /**
     * Filled holds only repeatOne; the plain repeat icon is in Outlined.
     */
    object Filled {
        /**
         * repeatOne is the only entry taken from Icons.Filled, so switching it to the outlined
         * style means moving it into Outlined.
         */
        val repeatOne: ImageVector get() = Icons.Filled.RepeatOne
    }
}
