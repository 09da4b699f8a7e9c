/*
 * Keeps one shared ExoPlayer for the app and exposes its playback state as a StateFlow for the UI.
 * The player is built once under engineLock by ensurePlayer. That same call also starts the music
 * service, initialises the lyric library, launches a 250 ms polling loop and queues a one-off
 * restore of the saved queue. Each public operation acts on the player and then calls refresh,
 * which copies the queue, index, position, repeat mode and play state into _state. Listen-counting
 * fields are shared by the polling loop's trackListen, the listener's creditFull and resetListen
 * calls, and restoreResume. init or acquirePlayer must run first; until then most operations
 * return at once, and setSpeed and setRepeat only record state.
 */
package plan.jiyiho.cn.melvo.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

import plan.jiyiho.cn.melvo.data.LrcLibrary
import plan.jiyiho.cn.melvo.data.LrcLine
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.data.enrichExternalSong
import plan.jiyiho.cn.melvo.data.fetchExternalMeta
import plan.jiyiho.cn.melvo.ui.motion.MvHaptics

/**
 * 播放引擎：基于 Media3 [ExoPlayer] 的单例，跨页面共享。
 * 需先调用 [init]。
 */
object PlayerController {
    /**
     * Stays null until ensurePlayer assigns it inside engineLock; every operation reads it and
     * returns early while it is null.
     */
    internal var player: ExoPlayer? = null
    /**
     * SupervisorJob keeps one failed child, such as a metadata job, from cancelling the scope's
     * other children, including the polling loop; all children run on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * refresh is the main writer; posSec is also written by the polling loop and seek, and speed,
     * shuffle, repeat and metaRev by their own setters.
     */
    internal val _state = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = _state

    // ── 全局唤起：界面监听这两个 tick 打开播放页/队列
    private val _openPlayerTick = MutableStateFlow(0)
    /**
     * These are counters, not Booleans: StateFlow drops a value equal to the current one, so
     * incrementing makes every request emit, even repeated ones.
     */
    val openPlayerTick: StateFlow<Int> = _openPlayerTick
    private val _openQueueTick = MutableStateFlow(0)
    val openQueueTick: StateFlow<Int> = _openQueueTick
    fun requestOpenPlayer() { _openPlayerTick.update { it + 1 } }
    fun requestOpenQueue() { _openQueueTick.update { it + 1 } }

    // EQ 尚未挂上时，在起播前 attach 进音频会话
    private fun attachEqBeforePlay(c: ExoPlayer) {
        // Attaches only once, to the player's audio session; while appCtx is still null (before
        // ensurePlayer) nothing is attached.
        if (!EqEngine.attached) appCtx?.let { EqEngine.attach(it, c.audioSessionId) }
    }
    // 播放器当前是否有曲目（区分“冷启动恢复”与“用户刚起播”），带锁读取
    private fun playerBusy() = synchronized(engineLock) { (player?.mediaItemCount ?: 0) > 0 }

    // 播放上下文（来源），写入 PlayerState.source 并随恢复数据保存
    private var playSource = "最近播放"

    // 引擎整体只创建一次：多处都会调 init，用锁保证并发下不会建出第二个 ExoPlayer
    private val engineLock = Any()

    /**
     * Repeated calls only return the existing player; the setup inside ensurePlayer runs once.
     */
    fun init(context: Context) { ensurePlayer(context) }

    // 拿到（并保证已建好）同一个引擎实例
    internal fun acquirePlayer(context: Context): ExoPlayer = ensurePlayer(context)

    /**
     * The whole build-and-setup block runs while holding engineLock, so concurrent first calls
     * cannot create two players, start the loop twice or restore twice.
     */
    private fun ensurePlayer(context: Context): ExoPlayer = synchronized(engineLock) {
        var p = player
        if (p == null) {
        // The `true` passed with the audio attributes lets ExoPlayer manage audio focus itself.
        val built = ExoPlayer.Builder(context.applicationContext)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true) // 耳机拔出自动暂停
            .build()
        // player must be assigned before refresh, since refresh reads the field and returns when
        // it is null.
        player = built
        p = built
        built.addListener(playerListener)
        refresh()
        val app = context.applicationContext
        // appCtx is set here; attachEqBeforePlay and the polling loop's settings both depend on
        // this setup having run.
        appCtx = app
        LrcLibrary.init(app)   // 初始化歌词库
        // 在主线程启动播放服务
        Handler(Looper.getMainLooper()).post {
            // Any exception from startService is dropped, and playback setup continues without the
            // service.
            runCatching {
                app.startService(Intent(app, MelvoMusicService::class.java))
            }
        }
        // 进度 + 收听累计 + 位置持久化
        scope.launch {
            // Polls every 250 ms on the main thread for as long as the scope lives.
            delay(250)
            var saveTick = 0
            while (true) {
                player?.let { pl ->
                    if (MelvoStore.state.value.settings.smartTransition) {
                        TransitionEngine.tick(pl, app, scope) { creditFull() }
                    } else {
                        TransitionEngine.invalidate(pl)
                    }
                    // Position, listen counting and the save counter advance only while actually
                    // playing; a paused player is not polled.
                    if (pl.isPlaying) {
                        val pos = pl.currentPosition
                        _state.update { it.copy(posSec = pos / 1000f) }
                        trackListen(pl, pos)
                        // 80 polls × 250 ms means a save about every 20 s of playback, on top of
                        // the saves on transitions, toggles and removals.
                        if (++saveTick >= 80) { saveNow(); saveTick = 0 }
                    }
                }
                delay(250)
            }
        }
        // 恢复上次的队列与进度（不自动起播）
        scope.launch { restoreResume() }
        }
        p
    }

    /**
     * Resolved from the published songId through the store; null when nothing is loaded or the id
     * is unknown.
     */
    fun current(): Song? = _state.value.songId?.let { MelvoStore.song(it) }
    /**
     * Returns 0 when there is no current song; seek uses this as its upper bound.
     */
    fun durationSec(): Int = current()?.durSec ?: 0
    // 当前曲目的带时间戳歌词；无曲目时为空
    fun lyric(): List<LrcLine> {
        val s = current() ?: return emptyList()
        return LrcLibrary.linesFor(s)
    }

    // ── 收听累计 ──
    // 用换歌（条目/下标变化）判定重开，而不是位置回退
    private var listenItem: MediaItem? = null
    /**
     * -1 here together with an empty listenId means no item is being tracked.
     */
    private var listenIndex = -1
    private var listenId = ""
    private var countedPlay = false
    private var countedFull = false
    private const val QualifyPlayMs = 10_000L // 播放满 10s 算一次有效播放
    private const val EndGapMs = 1_200L       // 距结尾 ≤1.2s 算一次完整听完

    private fun resetListen() {
        listenItem = null; listenIndex = -1; listenId = ""; countedPlay = false; countedFull = false
    }

    /**
     * Called from the polling loop. The item is compared by object identity and by index, so a
     * queue edit that keeps the same MediaItem object is not a new listen. Example: once a full
     * listen is credited at 178.9 s and the track repeats, the next poll at 0.2 s is below 1 200
     * ms, so both counters reset.
     */
    internal fun trackListen(pl: Player, posMs: Long) {
        val mi = pl.currentMediaItem ?: return
        val idx = pl.currentMediaItemIndex
        val newSong = mi !== listenItem || idx != listenIndex ||
            (countedFull && posMs < EndGapMs)   // 同一首重头播（单曲循环/顺序循环到头）
        if (newSong) {
            listenItem = mi; listenIndex = idx; listenId = mi.mediaId
            countedPlay = false; countedFull = false
        }
        // Items with an empty mediaId are never counted.
        if (listenId.isEmpty()) return
        // 外部播放不计收听
        if (listenId.startsWith("ext-")) return
        // The first poll at or after 10 000 ms records one play and one history entry; countedPlay
        // blocks repeats of the same listen.
        if (!countedPlay && posMs >= QualifyPlayMs) {
            countedPlay = true
            MelvoStore.addPlay(listenId)
            MelvoStore.pushHistory(listenId)   // 入「最近播放」
        }
        val dur = pl.duration
        // dur > 0 skips an unknown duration. Example: dur 180 000 gives a threshold of 178 800 ms.
        if (!countedFull && dur > 0 && posMs >= dur - EndGapMs) creditFull()
    }

    /**
     * Reached from trackListen, the TransitionEngine callback, automatic or repeat transitions,
     * and STATE_ENDED. countedFull makes these paths credit a listen at most once. A track
     * finished before 10 s was counted also gets its play and history entry here.
     */
    internal fun creditFull() {
        if (countedFull || listenId.isEmpty()) return
        if (listenId.startsWith("ext-")) return   // 外部播放不计收听
        countedFull = true
        if (!countedPlay) { countedPlay = true; MelvoStore.addPlay(listenId); MelvoStore.pushHistory(listenId) }
        MelvoStore.addFullPlay(listenId)
    }

    // ── 位置持久化（不改播放状态）──
    @Volatile private var appCtx: Context? = null
    // 外部 URI 认领播放后，恢复流程不再覆写队列
    @Volatile private var externalClaimed = false

    /**
     * Persists the queue ids, current index, position in seconds and source; an empty player saves
     * an empty queue with index 0.
     */
    fun saveNow() {
        val pl = player ?: return
        if (pl.mediaItemCount == 0) { MelvoStore.saveResume(emptyList(), 0, 0f, ""); return }
        // 只保存有 id 的曲目
        val ids = ArrayList<String>(pl.mediaItemCount).apply {
            for (i in 0 until pl.mediaItemCount) {
                val id = pl.getMediaItemAt(i).mediaId
                if (id.isNotEmpty()) add(id)
            }
        }
        MelvoStore.saveResume(
            queue = ids,
            index = pl.currentMediaItemIndex,
            posSec = pl.currentPosition / 1000f,
            source = playSource,
        )
    }

    // 启动时恢复上次保存的队列与进度；外部播放已认领或播放器已有队列时跳过
    private suspend fun restoreResume() {
        // Without saved resume data, nothing is restored.
        val r = MelvoStore.resume() ?: return
        if (externalClaimed || playerBusy()) return
        // 最多等 8s，直到 store 载入曲目，避免 itemOf 查不到
        runCatching { withTimeout(8_000) { MelvoStore.state.first { it.songs.isNotEmpty() } } }
        if (externalClaimed || playerBusy()) return   // 等待期间已被外部播放认领或已起播，不再覆写队列
        val pl = synchronized(engineLock) { player } ?: return
        // 按保存的 id 重建条目，并把保存的下标映射到重建后的列表
        val items = arrayListOf<MediaItem>()
        var startIdx = -1
        // Unresolvable ids are dropped and the saved index follows its item. Example: ids [a,b,c]
        // with index 2 and b unknown gives items [a,c] and startIdx 1. If the saved current item
        // itself is gone, startIdx stays -1 and becomes 0.
        r.ids.forEachIndexed { i, id ->
            itemOf(id)?.let { items += it; if (i == r.index) startIdx = items.size - 1 }
        }
        if (items.isEmpty()) return
        if (startIdx < 0) startIdx = 0
        playSource = r.source
        resetListen()
        listenItem = items[startIdx]; listenIndex = startIdx; listenId = items[startIdx].mediaId
        countedPlay = r.posSec >= 10f   // 已播过 10s 的不再重复计一次播放
        // Seconds become milliseconds; for example 83.5f gives 83 500.
        pl.setMediaItems(items, startIdx, (r.posSec * 1000).toLong())
        pl.prepare()                        // 只装载，不播
        refresh()
    }

    /**
     * A non-blank uri wins over a file path; if artist lookup throws, the item is built with a
     * null artist.
     */
    private fun itemOf(id: String): MediaItem? {
        val s = MelvoStore.song(id) ?: return null
        val u = when {
            s.uri.isNotBlank() -> Uri.parse(s.uri)
            s.path.isBlank() -> return null   // 既无 uri 也无路径：无法播放，跳过
            else -> Uri.fromFile(File(s.path))
        }
        val artist = runCatching { MelvoStore.artistOf(s) }.getOrNull()
        return MediaItem.Builder()
            .setMediaId(s.id).setUri(u)
            .setMediaMetadata(MediaMetadata.Builder()
                .setTitle(s.name).setArtist(artist).build())
            .build()
    }

    // ── 操作（转给 Player）──
    fun playFrom(ids: List<String>, startIndex: Int, source: String) {
        // Unknown ids are dropped first, so startIndex is clamped against the resolved list, not
        // the list passed in.
        val pl = player ?: return
        if (ids.isEmpty()) return
        val items = ids.mapNotNull { itemOf(it) }
        if (items.isEmpty()) return
        val start = startIndex.coerceIn(0, items.size - 1)
        // shuffle 开着就洗：当前这首置首，其余随机接
        val finalItems: List<MediaItem>
        val finalStart: Int
        // Example: items [a,b,c,d] with start 2 give c first, then a, b and d in random order,
        // starting at 0.
        if (_state.value.shuffle && items.size > 1) {
            val cur = items[start]
            val rest = items.filterIndexed { i, _ -> i != start }.shuffled()
            finalItems = listOf(cur) + rest
            finalStart = 0
        } else { finalItems = items; finalStart = start }
        playSource = source
        // The choice of when to attach EQ is based on playWhenReady before the new queue is set;
        // playback always starts afterwards.
        val wasPaused = !pl.playWhenReady
        if (!wasPaused) attachEqBeforePlay(pl)
        pl.setMediaItems(finalItems, finalStart, 0L)
        pl.prepare()
        if (wasPaused) attachEqBeforePlay(pl) // 暂停状态下在 prepare 之后再挂 EQ
        pl.play()
        refresh()
    }

    // 播放外部传入的音频 URI：注册为 ext- 影子曲后交给同一个 ExoPlayer
    fun playExternal(context: Context, uri: Uri) {
        val app = context.applicationContext
        val id = runCatching { MelvoStore.registerExternalShell(uri) }.getOrNull()   // 注册失败时为 null，直接放弃
        if (id != null) {
            // Set before playFrom so a restoreResume that is still waiting sees the claim and
            // leaves the new queue alone.
            externalClaimed = true
            MelvoStore.deferPrime()
            playFrom(listOf(id), 0, "外部播放")
            _openPlayerTick.update { it + 1 }
            // Only ids with the ext- prefix get the delayed metadata lookup.
            if (id.startsWith("ext-")) scope.launch {
                // 等到开始播放（最多 4s）再读元数据
                withTimeoutOrNull(4_000) { state.first { it.playing } }
                delay(400)
                runCatching {
                    if (!MelvoStore.isExternalMetaSettled(id))
                        // The fetch runs on the IO dispatcher and the enrichment back on the main
                        // thread; failures are dropped, and metaRev is bumped either way.
                        enrichExternalSong(id, withContext(Dispatchers.IO) { fetchExternalMeta(app, uri, id) })
                }
                // bump 元数据版本，让界面重新读取
                _state.update { it.copy(metaRev = it.metaRev + 1) }
            }
        }
    }

    fun playIndex(i: Int) {
        val pl = player ?: return
        // Out-of-range indices are ignored.
        if (i in 0 until pl.mediaItemCount) {
            attachEqBeforePlay(pl)
            pl.seekTo(i, 0); pl.play(); refresh()
        }
    }

    fun togglePlay() {
        MvHaptics.tap()
        val pl = player ?: return
        attachEqBeforePlay(pl) // 在 play() 之前挂 EQ
        // With items loaded but no current item, playback starts from the first item.
        if (pl.currentMediaItem == null) {
            if (pl.mediaItemCount > 0) { pl.seekTo(0, 0); pl.play() }
        } else {
            if (pl.playWhenReady) pl.pause() else pl.play()
        }
        refresh()
        saveNow()
    }

    fun next() {
        val pl = player ?: return
        val count = pl.mediaItemCount; if (count == 0) return
        attachEqBeforePlay(pl)
        val cur = pl.currentMediaItemIndex
        // Shuffle picks a random index other than the current one, so songs can come up again
        // before all are heard. Otherwise it wraps regardless of repeat mode: with count 5 and cur
        // 4 the target is 0.
        val tgt = if (_state.value.shuffle && count > 1) {
            (0 until count).filter { it != cur }.random()
        } else (cur + 1) % count
        pl.seekTo(tgt, 0); pl.play(); refresh()
    }

    fun prev() {
        val pl = player ?: return
        attachEqBeforePlay(pl)
        // After 3 s, prev restarts the current item without calling play. Otherwise it wraps
        // backwards: with cur 0 and count 5 it goes to 4 and plays.
        if (pl.currentPosition > 3000) { pl.seekTo(0) }
        else {
            val count = pl.mediaItemCount
            if (count > 0) {
                pl.seekTo((pl.currentMediaItemIndex - 1 + count) % count, 0); pl.play()
            }
        }
        refresh()
    }

    fun seek(sec: Float) {
        val pl = player ?: return
        // The bound comes from the store's duration, not the player's; if the song is unknown, d
        // is 0 and every seek lands at 0.
        val d = durationSec().toFloat()
        val v = sec.coerceIn(0f, d)
        pl.seekTo((v * 1000).toLong())
        _state.update { it.copy(posSec = v) }
    }

    fun setSpeed(ratio: Float) {
        // Example: 5f is stored and applied as 4f, and 0.1f as 0.25f.
        val r = ratio.coerceIn(0.25f, 4f)
        _state.update { it.copy(speed = r) }
        val pl = player ?: return   // 播放器没建时只记录状态
        pl.playbackParameters = PlaybackParameters(r)
    }

    fun toggleShuffle() {
        val pl = player ?: return
        val on = !_state.value.shuffle
        _state.update { it.copy(shuffle = on) }
        // Turning shuffle off keeps the current shuffled order.
        val count = pl.mediaItemCount; if (!on || count <= 1) return
        // 打开时把当前曲目置首 + 其余随机打乱，立刻生效
        val cur = pl.currentMediaItemIndex.coerceIn(0, count - 1)
        val items = (0 until count).map { pl.getMediaItemAt(it) }
        val first = items[cur]
        val rest = items.filterIndexed { i, _ -> i != cur }.shuffled()
        val pos = pl.currentPosition
        // The same MediaItem objects are reinserted, so after the seek the current item sits at
        // index 0 at its old position, and refresh keeps it as the same listen.
        pl.replaceMediaItems(0, count, listOf(first) + rest)
        pl.seekTo(0, pos)
        refresh()
    }

    fun cycleRepeat() {
        // Example: repeat 2 cycles to 0.
        val next = (_state.value.repeat + 1) % 3   // 0 关 / 1 列表循环 / 2 单曲循环
        setRepeat(next)
    }

    fun setRepeat(v: Int) {
        if (v !in 0..2) return
        _state.update { it.copy(repeat = v) }
        val pl = player ?: return   // 播放器没建时只记录状态
        // This mapping is the inverse of the one in refresh, so the published value and the
        // player's mode agree.
        pl.repeatMode = when (v) {
            1 -> Player.REPEAT_MODE_ALL
            2 -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
        refresh()
    }

    // 幂等设随机；不一致才调 toggle（它会重整队列），避免重复打乱
    fun setShuffle(on: Boolean) { if (on != _state.value.shuffle) toggleShuffle() }

    // ── 队列编辑 ──
    // 移除一首；若是正播放的那首，跳到新的当前项并保持原播放意图
    fun removeAt(index: Int) {
        val pl = player ?: return
        if (index !in 0 until pl.mediaItemCount) return
        // Both values are read before removal, because removing the item changes the current
        // index.
        val removingCurrent = index == pl.currentMediaItemIndex
        val playing = pl.playWhenReady
        pl.removeMediaItems(index, index + 1)
        // Removing the last item stops the player instead of leaving it on an empty queue.
        if (pl.mediaItemCount == 0) { pl.stop() }
        else if (removingCurrent) { pl.seekToDefaultPosition(); pl.playWhenReady = playing }
        refresh(); saveNow()
    }
    // 清空待播：队列只留当前项并暂停
    fun clearQueue() {
        val pl = player ?: return
        val cur = pl.currentMediaItem
        if (cur != null) {
            // Reinserting the same object keeps it the same listen for trackListen.
            pl.replaceMediaItems(0, pl.mediaItemCount, listOf(cur))
            pl.pause()
        } else pl.clearMediaItems()
        refresh()
    }
    // 把队列中的一项从 from 移到 to
    fun moveQueue(from: Int, to: Int) {
        val pl = player ?: return
        val n = pl.mediaItemCount
        if (from !in 0 until n || to !in 0 until n || from == to) return
        // `to` is the item's final index. For example, [a,b,c,d] with from 1 and to 3 gives
        // [a,c,d,b]. A moved current item keeps playing.
        pl.moveMediaItem(from, to)
        refresh()
    }

    // ── 监听 ──
    // 自动换首或重复播放时先补记完整收听，再重置计数并保存
    private val playerListener = object : Player.Listener {
        // Every batch of player events republishes the full state.
        override fun onEvents(player: Player, events: Player.Events) { refresh() }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // creditFull must run before resetListen, because resetListen clears listenId and
            // creditFull then does nothing.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT ||
                reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) creditFull()
            resetListen()
            saveNow()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // 播放到结尾停在 ENDED 时补记完整收听
            if (playbackState == Player.STATE_ENDED) creditFull()
        }

        override fun onPlayerError(error: PlaybackException) {
            // Errors are only logged; the player's state and queue are left unchanged.
            Log.e("MelvoPlayer", "playerError code=${error.errorCodeName} (${error.errorCode})", error)
        }
    }

    private fun refresh() {
        val pl = player ?: return
        // A queue edit that shifts the current item's index is the same listen.
        if (pl.currentMediaItem === listenItem) listenIndex = pl.currentMediaItemIndex
        // Items with empty ids are left out of the published queue, just as in saveNow.
        val ids = ArrayList<String>(pl.mediaItemCount).apply {
            for (i in 0 until pl.mediaItemCount) {
                val id = pl.getMediaItemAt(i).mediaId
                if (id.isNotEmpty()) add(id)
            }
        }
        // queueIndex is clamped so the UI never receives a negative index.
        _state.update {
            it.copy(
                songId = pl.currentMediaItem?.mediaId,
                playing = pl.isPlaying,
                posSec = pl.currentPosition / 1000f,
                repeat = when (pl.repeatMode) {
                    Player.REPEAT_MODE_ALL -> 1
                    Player.REPEAT_MODE_ONE -> 2
                    else -> 0
                },
                queue = ids,
                queueIndex = pl.currentMediaItemIndex.coerceAtLeast(0),
                source = playSource,
            )
        }
    }
}
