/*
 * Renders the loved-songs screen: a hero over a mesh-gradient backdrop with shuffle and play
 * buttons, the loved song list, a count and total-duration line, and a row of top artists, with a
 * back button laid on top. LovedScreen derives its colours in a chain: the first song's cover
 * accent seeds the mesh colours, lovedPalette turns the mesh into a tinted field palette, and
 * heroInkOn picks the hero text and button colours against that field. That palette is provided
 * through LocalMelvoPalette, so descendants such as LovedArtists draw with it. Every play action
 * goes through onPlaySongs with the id list and a start index.
 */
package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.ui.components.fmtDur
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.CoverSpec
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.components.hsvColor
import plan.jiyiho.cn.melvo.ui.components.hsvOf
import plan.jiyiho.cn.melvo.ui.components.meshColorsFor
import plan.jiyiho.cn.melvo.ui.components.MeshGradientBackdrop
import plan.jiyiho.cn.melvo.ui.components.rememberCoverAccent
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.State
import plan.jiyiho.cn.melvo.player.PlayerState
import plan.jiyiho.cn.melvo.ui.components.SongRow
import plan.jiyiho.cn.melvo.ui.components.Cover

/**
 * Top padding above the hero title when there are loved songs; it leaves the upper part of the
 * backdrop bare.
 */
private val HeroTextTop = 400.dp

/**
 * Smaller title offset used when the list is empty, so the empty hero is shorter.
 */
private val EmptyHeroTextTop = 200.dp

/**
 * Height of the spacer under the hero text, giving the bottom fade of the backdrop room to finish
 * before the list starts.
 */
private val HeroFadeTail = 48.dp

/**
 * Composes the screen from store and player state; bottomPadding is added below the last list
 * item.
 */
@Composable
fun LovedScreen(
  bottomPadding: Dp,
  onBack: () -> Unit,
  onPlaySongs: (ids: List<String>, startIndex: Int, sourceTitle: String) -> Unit,
  onOpenDetail: (kind: String, name: String) -> Unit,
) {
  val palette = LocalMelvoPalette.current
  val app by MelvoStore.state.collectAsState()
  val playerStateState = PlayerController.state.collectAsState()
  val allSongs = app.songs
  val history = app.history
  // Keyed on the song list and history only, so lovedSongs is re-run when either changes, not on
  // other store updates.
  val songs = remember(allSongs, history) { MelvoStore.lovedSongs(app) }
  val ids = songs.map { it.id }
  // When there are no loved songs this is null, and no cover accent is looked up.
  val seedAccent: Color? = songs.firstOrNull()?.let { song ->
    rememberCoverAccent(spec = MelvoStore.albumOf(song))
  }
  val mesh = remember(seedAccent) { meshColorsFor(seedAccent) }
  // The whole colour chain is remembered per input, so the palette math reruns only when the seed
  // accent or the incoming palette changes.
  val loved = remember(mesh, palette) { lovedPalette(mesh = mesh, base = palette) }
  val totalSec = remember(songs) { songs.sumOf { it.durSec } }
  val artists = remember(songs) { lovedArtists(songs) }
  // First of the pair is the hero text colour, second the label colour inside the solid play
  // button.
  val inks = remember(mesh, loved) { heroInkOn(mesh = mesh, field = loved.background) }
  val onLoved = inks.first
  val lovedAccent = inks.second
  // Everything below reads the derived palette instead of the app palette.
  CompositionLocalProvider(LocalMelvoPalette provides loved) {
    Box(Modifier.fillMaxSize().background(loved.background)) {
      LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = bottomPadding)) {
        item {
          LovedHero(
            mesh = mesh,
            palette = loved,
            ink = onLoved,
            accent = lovedAccent,
            empty = ids.isEmpty(),
            onSongClick = { i -> onPlaySongs(ids, i, "爱不释耳") },
            onPlay = {
              if (!PlayerController.state.value.shuffle) PlayerController.toggleShuffle()
              if (ids.isNotEmpty())
                  onPlaySongs(ids, Random.nextInt(ids.size), "爱不释耳")
            },
          )
        }
        // An empty list gets a single placeholder item instead of rows, summary and artists.
        if (ids.isEmpty()) {
          item(content = ComposableSingletonsLovedScreen.emptyLoved)
        } else {
          itemsIndexed(songs) { i, song ->
            LovedSongItem(songs, i, { list, start, _ -> onPlaySongs(list, start, "爱不释耳") }, ids, songs, loved, playerStateState)
          }
          // Summary line such as 12 songs and their total time, formatted by fmtTotalDur.
          item {
            Text(
              text = "${songs.size} 首歌，${fmtTotalDur(totalSec)}",
              modifier =
                  Modifier.fillMaxWidth()
                      .padding(horizontal = Dim.margin)
                      .padding(
                          top = Dim.gap,
                          bottom = if (artists.size > 1) 0.dp else Dim.gap,
                      ),
              style = MvText.meta,
              color = loved.onSurface.copy(alpha = 0.7f),
            )
          }
          // The artists row is shown only for two or more artists.
          if (artists.size > 1) {
            item { LovedArtists(artists = artists, onArtistClick = { onOpenDetail("artist", it) }) }
          }
        }
      }
      // Declared after the list inside the same Box, so the back button is drawn above the
      // scrolling content and kept below the status bar inset.
      Box(
        Modifier.fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(start = Dim.margin - 6.dp, top = 4.dp, end = Dim.margin, bottom = 4.dp),
      ) {
        Box(
            Modifier.size(40.dp)
                .clip(CircleShape)
                .background(onLoved.copy(alpha = 0.14f))
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
          Icon(
              Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
              "返回",
              modifier = Modifier.size(24.dp),
              tint = onLoved,
          )
        }
      }
    }
  }
}

/**
 * Hero header; its height comes from the text column, while the backdrop and fade layers only fill
 * that size.
 */
@Composable
private fun LovedHero(
  mesh: List<Color>,
  palette: MelvoPalette,
  ink: Color,
  accent: Color,
  empty: Boolean,
  onSongClick: (Int) -> Unit,
  onPlay: () -> Unit,
) {
  Box(Modifier.fillMaxWidth()) {
    MeshGradientBackdrop(colors = mesh, modifier = Modifier.matchParentSize())
    // Clear for the top 55 percent, then fades into the palette background so the hero merges with
    // the list background below.
    Box(
        Modifier.matchParentSize()
            .background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.55f to Color.Transparent,
                    0.72f to palette.background.copy(alpha = 0.45f),
                    0.88f to palette.background.copy(alpha = 0.88f),
                    1f to palette.background,
                )
            )
    )
    Column(
        Modifier.fillMaxWidth()
            .padding(
                start = Dim.margin,
                top = if (empty) EmptyHeroTextTop else HeroTextTop,
                end = Dim.margin,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text("爱不释耳", style = MvText.hero, color = ink)
      Spacer(Modifier.height(6.dp))
      Text("予声", style = MvText.heroSub, color = ink.copy(alpha = 0.86f))
      Spacer(Modifier.height(20.dp))
      Row(
          Modifier.fillMaxWidth(),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        // Round shuffle button; disabled when there are no songs, like the play pill.
        Box(
            Modifier.size(52.dp)
                .clip(CircleShape)
                .background(ink.copy(alpha = 0.14f))
                .clickable(enabled = !empty, onClick = onPlay),
            contentAlignment = Alignment.Center,
        ) {
          Icon(
              MvIcons.Outlined.shuffle,
              "随机播放",
              modifier = Modifier.size(22.dp),
              tint = ink,
          )
        }
        // Pill-shaped play button filled with the ink colour; it starts from index 0 without
        // touching the shuffle setting.
        Box(
            Modifier.weight(1f)
                .height(52.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(ink)
                .clickable(enabled = !empty, onClick = { onSongClick(0) }),
            contentAlignment = Alignment.Center,
        ) {
          Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Outlined.PlayArrow,
                "播放",
                modifier = Modifier.size(18.dp),
                tint = accent,
            )
            Spacer(Modifier.size(6.dp))
            Text("播放", style = MvText.button, color = accent)
          }
        }
      }
      Spacer(Modifier.height(14.dp))
      Text(
          "近期你爱听的歌，尽收于此处。",
          modifier = Modifier.fillMaxWidth(),
          style = MvText.meta,
          color = ink.copy(alpha = 0.78f),
          textAlign = TextAlign.Start,
      )
      Spacer(Modifier.height(HeroFadeTail))
    }
  }
}

/**
 * Section title and a horizontal row of artist tiles; colours come from the palette provided by
 * LovedScreen.
 */
@Composable
private fun LovedArtists(artists: List<LovedArtist>, onArtistClick: (String) -> Unit) {
  val palette = LocalMelvoPalette.current
  Column(
      Modifier.fillMaxWidth().padding(top = Dim.gapLg),
      horizontalAlignment = Alignment.Start,
  ) {
    Text(
        "精选艺人",
        style = MvText.section,
        color = palette.onSurface,
        modifier =
            Modifier.fillMaxWidth()
                .padding(start = Dim.margin, end = Dim.margin, bottom = Dim.gapSm),
    )
    LazyRow(
        contentPadding = PaddingValues(horizontal = Dim.margin),
        horizontalArrangement = Arrangement.spacedBy(Dim.gapSm),
    ) {
      items(artists) { artist ->
        Box(
            Modifier.clip(RoundedCornerShape(Dim.cardRadius))
                .background(palette.surface)
                .border(1.dp, palette.divider, RoundedCornerShape(Dim.cardRadius))
                .clickable { onArtistClick(artist.name) }
                .padding(horizontal = Dim.gap, vertical = Dim.gap),
            contentAlignment = Alignment.Center,
        ) {
          Row(verticalAlignment = Alignment.CenterVertically) {
            Cover(artist.spec, Modifier.size(34.dp))
            Spacer(Modifier.width(Dim.gap))
            Column {
              Text(
                  artist.name,
                  style = MvText.button,
                  color = palette.onSurface,
                  maxLines = 1,
                  overflow = TextOverflow.Ellipsis,
              )
              Text(
                  "共 ${artist.plays} 次播放",
                  style = MvText.meta,
                  color = palette.onSurface.copy(alpha = 0.7f),
              )
            }
          }
        }
      }
    }
  }
}

/** 爱不释耳的色板：取 mesh 的平均色相与饱和度定底色，文字与 accent 统一为白色。 */
private fun lovedPalette(mesh: List<Color>, base: MelvoPalette): MelvoPalette {
  // With no mesh colours the incoming palette is returned unchanged.
  if (mesh.isEmpty()) return base
  val hsvs = mesh.map { hsvOf(it) }
  // Average saturation is a plain mean, while hue needs the circular mean below.
  val avgSat = (hsvs.sumOf { it[1].toDouble() } / hsvs.size).toFloat()
  // 平均色相 = 向量均值的角度——直接 hsv[0] 的算术平均在 350°/10° 之类的环形分布上会落到 0° 远处
  val avgHue = meanHue(hsvs)
  val seedRaw = hsvColor(avgHue, avgSat, 1f)
  // Perceived brightness of the seed at full value, from weighted red, green and blue.
  val seedLuma =
      seedRaw.red * 0.2126f + seedRaw.green * 0.7152f + seedRaw.blue * 0.0722f
  // 目标明度与 seed 亮度成反比，钳在 0.3..0.66。
  val targetLuma = (0.3f / seedLuma.coerceAtLeast(0.05f)).coerceIn(0.3f, 0.66f)
  // 饱和度钳到 0.55..0.88。
  val tunedSat = avgSat.coerceIn(0.55f, 0.88f)
  // targetLuma is passed as the third hsvColor argument.
  val field = hsvColor(avgHue, tunedSat, targetLuma)
  return inkOn(field, base)
}

/**
 * 爱不释耳 hero 大字色与「播放」实心钮字色：mesh 均色向底色靠拢 42% 得钮字色，
 * 再按其亮度选深色或白色大字。
 */
private fun heroInkOn(mesh: List<Color>, field: Color): Pair<Color, Color> {
  // Without mesh colours the text is white and the button label takes the field colour.
  if (mesh.isEmpty()) return Color.White to field
  val avgRed = mesh.sumOf { it.red.toDouble() } / mesh.size
  val avgGreen = mesh.sumOf { it.green.toDouble() } / mesh.size
  val avgBlue = mesh.sumOf { it.blue.toDouble() } / mesh.size
  // Moves the mesh average 42 percent toward the field; for a red channel of 1.0 over a field red
  // of 0.0 this gives 1 + (0 - 1) * 0.42 = 0.58.
  val accentInInk =
      Color(
          (avgRed + (field.red - avgRed) * 0.42).toFloat(),
          (avgGreen + (field.green - avgGreen) * 0.42).toFloat(),
          (avgBlue + (field.blue - avgBlue) * 0.42).toFloat(),
      )
  val luma = accentInInk.red * 0.2126 + accentInInk.green * 0.7152 + accentInInk.blue * 0.0722
  // Above 0.58 luminance the near-black ink is used, otherwise white.
  val onBg =
      if (luma > 0.58) Color(0xFF171917)
      else Color.White
  return onBg to accentInInk
}

/**
 * Foreground colors are always white and isDark is always true, whatever bg is.
 */
private fun inkOn(bg: Color, base: MelvoPalette): MelvoPalette =
    base.copy(
        background = bg,
        surface = Color.White.copy(alpha = 0.14f),
        onSurface = Color.White,
        secondary = Color.White.copy(alpha = 0.72f),
        divider = Color.White.copy(alpha = 0.16f),
        accent = Color.White,
        isDark = true,
    )

/** 精选艺人条目：艺人名、代表歌曲的专辑封面与累计播放次数。 */
private data class LovedArtist(val name: String, val spec: CoverSpec, val plays: Int)

/** 按艺人归集喜爱的歌曲，过滤空白与未知歌手，按累计播放降序，取前 10。 */
private fun lovedArtists(songs: List<Song>): List<LovedArtist> {
  return songs
      .asSequence()
      .map { s -> MelvoStore.artistOf(s) to s }
      .filter { it.first.isNotBlank() && it.first != "未知歌手" }
      .groupBy({ it.first }, { it.second })
      .mapNotNull { (name, arr) ->
        val top = arr.maxByOrNull { it.fullPlays } ?: return@mapNotNull null
        LovedArtist(name = name, spec = MelvoStore.albumOf(top), plays = arr.sumOf { it.fullPlays })
      }
      // 累计播放降序，同播放数按名字字典序。
      .sortedWith(compareByDescending<LovedArtist> { it.plays }.thenBy { it.name })
      .take(10)
      .toList()
}

/**
 * 环形角均值——把 HSV hue 当成单位圆上的向量求和再反算 atan2，避免算术平均在跨 0° 的色相上出错。
 * 权重全为 0 时退回第一个色相。
 */
private fun meanHue(hsv: List<FloatArray>): Float {
  // Sums each hue as a vector weighted by saturation times value. Example: hues 350 and 10 with
  // equal weights give sy = 0 and sx > 0, so the mean is 0 rather than 180.
  var sx = 0.0
  var sy = 0.0
  for (h in hsv) {
    val r = h[1].toDouble() * h[2] // saturation * value 作权重
    val rad = Math.toRadians(h[0].toDouble())
    sx += cos(rad) * r
    sy += sin(rad) * r
  }
  // Covers both an empty list, which yields 0, and all-zero weights, which yield the first hue.
  if (sx == 0.0 && sy == 0.0) return hsv.firstOrNull()?.get(0) ?: 0f
  // atan2 gives an angle from -180 to 180, so hues past 180 come back as negative degrees.
  val deg = Math.toDegrees(atan2(sy, sx)).toFloat()
  return deg
}

/**
 * Seconds are dropped: 3725 gives 1 hour 2 minutes, and anything under a minute gives 0 minutes.
 */
private fun fmtTotalDur(sec: Int): String {
  val h = sec / 3600
  val m = (sec % 3600) / 60
  return (if (h > 0) "${h}小时" else "") + "${m}分钟"
}

/**
 * One loved song row; items and songs are the same list at the LovedScreen call site, with i
 * indexing both.
 */
@Composable
internal fun LazyItemScope.LovedSongItem(
    items: List<Song>,
    i: Int,
    onPlaySongs: (List<String>, Int, Boolean) -> Unit,
    ids: List<String>,
    songs: List<Song>,
    pal: MelvoPalette,
    ps: State<PlayerState>,
) {
    val s = items[i]
    // Player state is read through ps.value inside this row, so player changes are observed here
    // rather than in the parent. The row shows as playing when its id matches, and animates only
    // while playback is also running.
    SongRow(
        s.name, MelvoStore.artistOf(s), MelvoStore.albumOf(s),
        Modifier.padding(horizontal = Dim.margin),
        playing = s.id == ps.value.songId,
        animating = s.id == ps.value.songId && ps.value.playing,
        onClick = { onPlaySongs(ids, i, false) },
        trailing = { Text(fmtDur(s.durSec), color = pal.secondary, style = MvText.meta) },
    )
    // Divider between rows, left out after the last song
    if (i < songs.lastIndex) Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Dim.margin)
            .height(1.dp)
            .background(pal.divider)
    )
}

/**
 * One artist tile in the loved-artists row: cover, spacer and centered name.
 */
private class ArtistItemContent(
    private val items: List<LovedArtist>,
    private val onOpen: (String) -> Unit,
    private val palette: MelvoPalette
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val artist = items[index]
        // Remembered per callback and artist, so the same click action object is reused while both
        // stay equal.
        val onOpenArtist = remember(onOpen, artist) { LovedArtistOpenAction(onOpen, artist) }
        Column(
            modifier = Modifier
                .width(84.dp)
                .clickable(onClick = onOpenArtist),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Cover(artist.spec, Modifier.size(72.dp), 36.dp)
            Spacer(Modifier.height(8.dp))
            Text(
                artist.name,
                style = MvText.caption,
                color = palette.onSurface.copy(alpha = 0.86f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Adapts a per-artist key function to a per-index one for list builders that work by position; an
 * index outside the list throws.
 */
private class ArtistsKeyAt(
    private val key: Function1<LovedArtist, Any>,
    private val items: List<LovedArtist>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}

/**
 * The same index-to-artist adaptation, for content types.
 */
private class ArtistsContentTypeAt(
    private val contentType: Function1<LovedArtist, Any?>,
    private val items: List<LovedArtist>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}

/**
 * Click action that opens the given artist by name.
 */
private class LovedArtistOpenAction(
    private val onOpen: (String) -> Unit,
    private val artist: LovedArtist
) : () -> Unit {
    override fun invoke() {
        onOpen.invoke(artist.name)
    }
}
