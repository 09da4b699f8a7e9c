/*
 * Builds the list of audio outputs shown in the UI and keeps it current while the composable stays
 * in composition. A device callback bumps a counter on each add or remove, and that counter keys a
 * remembered block that re-reads the output devices, maps them to labels, sorts, deduplicates and
 * marks the first active.
 */
package plan.jiyiho.cn.melvo.ui.components

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.awaitCancellation

// Label and sort priority (lower comes first) for each supported output type.
private fun labelOf(type: Int): Pair<String, Int>? = when (type) {
  AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "本机扬声器" to 3
  AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> "有线耳机" to 2
  AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLE_HEADSET -> "蓝牙耳机" to 0
  AudioDeviceInfo.TYPE_BLE_SPEAKER -> "蓝牙音箱" to 0
  AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB 音频" to 1
  AudioDeviceInfo.TYPE_HDMI, AudioDeviceInfo.TYPE_HDMI_ARC, AudioDeviceInfo.TYPE_HDMI_EARC -> "HDMI 音频" to 2
  AudioDeviceInfo.TYPE_AUX_LINE -> "线路输出" to 2
  AudioDeviceInfo.TYPE_DOCK -> "底座" to 2
  AudioDeviceInfo.TYPE_BLE_BROADCAST -> "蓝牙广播" to 0
  else -> null
}

/**
 * On Android 12 and later, non-speaker devices show their trimmed product name, while a blank name
 * or one that throws falls back to the kind label.
 */
private fun nameOf(d: AudioDeviceInfo, kind: String): String {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && d.type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
    val n = runCatching { d.productName?.toString()?.trim() }.getOrNull()
    if (!n.isNullOrBlank()) return n
  }
  return kind
}

@Composable
fun rememberAudioOutputs(): List<MvAudioOut> {
  val ctx = LocalContext.current
  // Bumped on every device change so the output list below is re-read.
  val tick = remember { mutableIntStateOf(0) }
  LaunchedEffect(ctx) {
    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return@LaunchedEffect
    val cb = object : AudioDeviceCallback() {
      override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) { tick.intValue++ }
      override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) { tick.intValue++ }
    }
    runCatching { am.registerAudioDeviceCallback(cb, null) }
    // Suspends until the effect leaves composition or ctx changes, so the callback stays
    // registered exactly that long.
    try { awaitCancellation() } finally { runCatching { am.unregisterAudioDeviceCallback(cb) } }
  }
  return remember(tick.intValue) {
    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
    val devs = am?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.filter { it.isSink } ?: emptyList()
    val out = LinkedHashMap<String, MvAudioOut>()
    // Unsupported types get key 9 and are skipped below; the sort is stable, so equal priorities
    // keep getDevices order.
    for (d in devs.sortedWith(compareBy { labelOf(it.type)?.second ?: 9 })) {
      val (kind, _) = labelOf(d.type) ?: continue
      val label = nameOf(d, kind)
      // With both SCO and A2DP entries for one headset sharing a name, both yield the same key, so
      // only the first is kept.
      out.putIfAbsent("$label|$kind", MvAudioOut(label, kind, false))
    }
    // Only the top-priority output is marked active.
    val list = out.values.mapIndexed { i, o -> if (i == 0) o.copy(active = true) else o }
    // With no recognised output, an active built-in speaker entry is returned.
    list.ifEmpty { listOf(MvAudioOut("本机扬声器", "本机扬声器", true)) }
  }
}
