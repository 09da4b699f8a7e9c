package plan.jiyiho.cn.melvo.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.ui.components.MvLensDock
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons

// Bottom navigation dock: lays out the tabs and reports the route of the tapped one.
@Composable
private fun BottomBar(selected: String, modifier: Modifier = Modifier, nowPlaying: Boolean = false, dockPositionSync: GraphicsLayer? = null, dockVelocitySaturator: Offset = Offset.Zero, onSelect: (String) -> Unit) {
    val p = LocalMelvoPalette.current
    // The order of this list fixes the indices that the dock uses, both for highlighting and for
    // mapping taps back to routes.
    val items = listOf(
        TabItem("home", "音乐", Icons.Outlined.Home),
        TabItem("library", "曲库", MvIcons.Outlined.libraryMusic),
        TabItem("playlists", "歌单", MvIcons.Outlined.queueMusic),
        TabItem("profile", "设置", Icons.Outlined.Settings)
    )
    // An unknown route gives -1 from indexOfFirst, so the first tab is highlighted instead. If two
    // tabs share a route, the first one wins. The tap handler is remembered against onSelect and
    // the item list. The list is rebuilt on every recomposition but compares by content.
    MvLensDock(
        options = items.size,
        activeIndex = items.indexOfFirst { tab -> tab.route == selected }.coerceAtLeast(0),
        modifier = modifier,
        dockHeight = if (nowPlaying) 440.dp else 310.dp,
        dockPositionSync = dockPositionSync,
        dockVelocitySaturator = dockVelocitySaturator,
        onDockTap = remember(onSelect, items) { { index: Int -> onSelect(items[index].route) } }
    ) { selectedTab, itemIndex ->
        val item = items[itemIndex]
        // Colour and icon size share the same 180 ms tween, so they change together.
        val contentColor by animateColorAsState(if (selectedTab) p.onSurface else p.secondary, tween(180), label = "navFg")
        val iconSize by animateDpAsState(if (selectedTab) 18.dp else 17.dp, tween(180), label = "navIcon")
        Column(
            modifier = Modifier,
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The label doubles as the content description.
            Icon(item.icon, item.label, Modifier.size(iconSize), contentColor)
            Spacer(Modifier.height(0.dp))
            Text(item.label, color = contentColor, fontSize = 11.sp)
        }
    }
}

data class TabItem(val route: String, val label: String, val icon: ImageVector)
