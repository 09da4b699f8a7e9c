package plan.jiyiho.cn.melvo

import android.os.Environment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import melvo.stubs.MediaStoreStandIn
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.robolectric.shadows.ShadowEnvironment

/** Tagged PCM WAV files on the device's storage, indexed by the MediaStore stand-in. */
object TestMusic {
    val music: File get() = File(Environment.getExternalStorageDirectory(), "Music")

    /** An 8 kHz mono 16-bit WAV of [seconds] (a quiet tone) with the given tags. */
    fun wav(file: File, title: String, artist: String = "", album: String = "", seconds: Int = 8, genre: String = ""): File {
        file.parentFile?.mkdirs()
        val rate = 8000; val n = rate * seconds
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) b.putShort((Math.sin(i * 0.2) * 3000).toInt().toShort())
        file.writeBytes(b.array())
        java.util.logging.Logger.getLogger("org.jaudiotagger").level = java.util.logging.Level.OFF
        val f = AudioFileIO.read(file)
        val tag = f.tagOrCreateAndSetDefault
        tag.setField(FieldKey.TITLE, title)
        if (artist.isNotEmpty()) tag.setField(FieldKey.ARTIST, artist)
        if (album.isNotEmpty()) tag.setField(FieldKey.ALBUM, album)
        if (genre.isNotEmpty()) tag.setField(FieldKey.GENRE, genre)
        f.commit()
        return file
    }

    /** Mounts the storage and installs the stand-in over it, as a device with these files would have. */
    fun device(vararg files: Pair<String, List<String>>, seconds: Int = 8): List<File> {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val made = files.map { (name, tags) -> wav(File(music, name), tags[0], tags.getOrElse(1) { "" }, tags.getOrElse(2) { "" }, seconds, tags.getOrElse(3) { "" }) }
        MediaStoreStandIn.install(AppRestart.app, Environment.getExternalStorageDirectory())
        return made
    }
}
