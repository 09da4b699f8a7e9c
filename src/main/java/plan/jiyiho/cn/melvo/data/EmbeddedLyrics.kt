package plan.jiyiho.cn.melvo.data

import java.io.File
import java.io.RandomAccessFile

/**
 * Reads the embedded (unsynchronized) lyrics straight from a local audio file's tags: ID3v2
 * USLT, FLAC Vorbis-comment LYRICS, or the MP4 ©lyr/lyr atom. Dependency-free byte parsing;
 * returns null when nothing is embedded or the file can't be parsed.
 */
object EmbeddedLyrics {
    private const val MAX_TEXT = 4_000_000

    /** Returns the file's embedded lyrics text, or null if none is found / the format is unknown. */
    fun read(path: String): String? {
        if (path.isBlank()) return null
        val f = File(path)
        if (!f.isFile) return null
        // Any I/O or index error during parsing becomes null instead of an exception.
        return runCatching {
            RandomAccessFile(f, "r").use { raf ->
                if (raf.length() < 8) return@runCatching null
                val head = ByteArray(8).also { raf.seek(0); raf.readFully(it) }
                when {
                    String(head, 0, 3, Charsets.ISO_8859_1) == "ID3" -> id3Lyrics(raf)
                    String(head, 0, 4, Charsets.ISO_8859_1) == "fLaC" -> flacLyrics(raf)
                    // MP4 has no magic at offset 0: a 4-byte box size comes first, then "ftyp".
                    String(head, 4, 4, Charsets.ISO_8859_1) == "ftyp" -> mp4Lyrics(raf)
                    else -> null
                }
            }
        }.getOrNull()
    }

    // ── ID3v2 ──
    private fun id3Lyrics(raf: RandomAccessFile): String? {
        val h = ByteArray(10).also { raf.seek(0); raf.readFully(it) }
        val ver = h[3].toInt()
        if (ver < 3) return null // v2.2 (3-char ids) unsupported
        val flags = h[5].toInt()
        val tagSize = syncSafe(h, 6)
        // Bounds the allocation below; a tag larger than MAX_TEXT is not read.
        if (tagSize <= 0 || tagSize > MAX_TEXT) return null
        var pos = 0
        val data = ByteArray(tagSize).also { raf.seek(10); raf.readFully(it) }
        // Whole-tag unsynchronisation flag; applies to every frame.
        val tagUnsync = (flags and 0x80) != 0
        if ((flags and 0x40) != 0) { // extended header
            // A v2.3 extended-header size leaves out its own 4-byte size field, hence the +4. A
            // v2.4 size is sync-safe and already counts those bytes.
            val ext = if (ver == 4) syncSafe(data, 0) else be32(data, 0) + 4
            pos += ext
            if (pos < 0 || pos > tagSize) return null
        }
        while (pos + 10 <= tagSize) {
            val fid = String(data, pos, 4, Charsets.ISO_8859_1)
            // A zero byte where a frame id should be marks the start of padding, so no frames
            // follow.
            if (fid[0] == 0.toChar()) break // padding
            val sz = if (ver == 4) syncSafe(data, pos + 4) else be32(data, pos + 4)
            // A frame that runs past the end of the tag ends the scan.
            if (sz < 0 || sz > tagSize - pos - 10) break
            val body = data.copyOfRange(pos + 10, pos + 10 + sz)
            if (fid == "USLT") {
                // v4 frames carry their own unsynchronisation flag in the frame header.
                val frameUnsync = ver == 4 && (data[pos + 9].toInt() and 0x02) != 0
                val payload = if (tagUnsync || frameUnsync) undoSync(body) else body
                return decodeTagText(payload)
            }
            pos += 10 + sz
        }
        return null
    }

    private fun decodeTagText(b: ByteArray): String? {
        if (b.size < 5) return null
        val enc = b[0].toInt() and 0xFF
        val text = when (enc) {
            1, 2 -> { // UTF-16 with BOM / BE
                // Skip the descriptor: find its double-NUL terminator, stepping by code unit.
                var key = 4
                while (true) {
                    if (key + 1 >= b.size) {
                        key = -1
                        break
                    }
                    if (b[key] == 0.toByte() && b[key + 1] == 0.toByte()) break
                    key += 2
                }
                if (key < 0 || key + 2 >= b.size) return null
                val cs = if (enc == 2) {
                    Charsets.UTF_16BE
                } else {
                    val bom = ((b[key + 2].toInt() and 0xFF) shl 8) or (b[key + 3].toInt() and 0xFF)
                    if (bom == 0xFFFE) Charsets.UTF_16LE else Charsets.UTF_16BE
                }
                // Encoding 2 (UTF-16BE) has no BOM. Encoding 1 starts its text with a 2-byte BOM,
                // which is read above and skipped here.
                val bomLen = if (enc == 1) 2 else 0
                String(b, key + 2 + bomLen, b.size - key - 2 - bomLen, cs)
            }

            else -> { // 0 ISO-8859-1, 3 UTF-8
                val cs = if (enc == 3) Charsets.UTF_8 else Charsets.ISO_8859_1
                val nul = indexOfZero(b, 4) // skip encoding + language(3)
                // With no NUL after the descriptor, start equals the size and no text is returned.
                val start = if (nul < 0) b.size else nul + 1
                if (start >= b.size) return null
                String(b, start, b.size - start, cs)
            }
        }
        return text?.trim()?.takeIf { it.isNotEmpty() && it.length <= MAX_TEXT }
    }

    private fun undoSync(b: ByteArray): ByteArray {
        val out = ByteArray(b.size)
        var o = 0
        var i = 0
        while (i < b.size) {
            out[o++] = b[i]
            // An 0xFF followed by 0x00 keeps the 0xFF and drops the 0x00, so FF 00 E0 becomes FF
            // E0; the output is never longer than the input.
            if (b[i] == 0xFF.toByte() && i + 1 < b.size && b[i + 1] == 0.toByte()) i++
            i++
        }
        return out.copyOf(o)
    }

    // ── FLAC: walks metadata blocks for VORBIS_COMMENT (type 4) → LYRICS ──
    private fun flacLyrics(raf: RandomAccessFile): String? {
        raf.seek(4)
        var guard = 0
        // A cap of 128 blocks keeps a file without a last-block flag from looping too long.
        while (guard++ < 128) {
            val hdr = raf.read()
            if (hdr < 0) break
            val last = (hdr and 0x80) != 0
            val type = hdr and 0x7F
            // At end of file raf.read() returns -1. A shifted -1 makes len negative, so the loop
            // stops below.
            val len = (raf.read() shl 16) or (raf.read() shl 8) or raf.read()
            if (len < 0 || len > MAX_TEXT) break
            if (type == 4) {
                val body = ByteArray(len).also { raf.readFully(it) }
                return vorbisCommentLyrics(body)
            }
            raf.seek(raf.filePointer + len)
            if (last) break
        }
        return null
    }

    private fun vorbisCommentLyrics(b: ByteArray): String? {
        if (b.size < 8) return null
        var p = 0
        fun le32(): Int {
            val v = (b[p].toInt() and 0xFF) or ((b[p + 1].toInt() and 0xFF) shl 8) or
                ((b[p + 2].toInt() and 0xFF) shl 16) or ((b[p + 3].toInt() and 0xFF) shl 24)
            p += 4
            return v
        }
        val vendorLen = le32()
        p += vendorLen
        if (p + 4 > b.size) return null
        val count = le32()
        // A limit of 4096 comments bounds the work on a bogus count.
        if (count < 0 || count > 4096) return null
        repeat(count) {
            // When fewer than 4 bytes remain, the remaining iterations do nothing.
            if (p + 4 > b.size) return@repeat
            val len = le32()
            if (len < 0 || p + len > b.size) return null
            val s = String(b, p, len, Charsets.UTF_8)
            p += len
            val eq = s.indexOf('=')
            // Vorbis field names are matched case-insensitively, so "lyrics=" also counts.
            if (eq > 0 && s.substring(0, eq).uppercase() == "LYRICS") {
                val v = s.substring(eq + 1)
                if (v.isNotBlank()) return v
            }
        }
        return null
    }

    // ── MP4/M4A: moov/udta/meta/ilst/©lyr (iTunes lyrics atom) ──
    private fun mp4Lyrics(raf: RandomAccessFile): String? {
        val moov = findBox(raf, 0, raf.length(), "moov") ?: return null
        val udta = findBox(raf, moov.first, moov.second, "udta") ?: return null
        val meta = findBox(raf, udta.first, udta.second, "meta") ?: return null
        // meta is a full box: its children follow a 4-byte version/flags word.
        val ilst = findBox(raf, meta.first + 4, meta.second, "ilst") ?: return null
        var pos = ilst.first
        while (pos + 8 <= ilst.second) {
            val size = boxSizeAt(raf, pos, ilst.second) ?: break
            val type = String(
                run { raf.seek(pos + 4); ByteArray(4).also { raf.readFully(it) } },
                Charsets.ISO_8859_1
            )
            if (type == "\u00A9lyr" || type == "lyr ") {
                ilstText(raf, pos + 8, pos + size)?.let { return it }
            }
            pos += size
            // boxSizeAt never returns less than 8; this check still stops the loop if pos fails to
            // advance.
            if (size < 8) break
        }
        return null
    }

    /**
     * Extracts the string from the first `data` box child of an ilst item. The value starts
     * 16 bytes into the box: after the 8-byte box header and the type/flags and reserved words.
     */
    private fun ilstText(raf: RandomAccessFile, from: Long, to: Long): String? {
        var pos = from
        while (pos + 8 <= to) {
            val size = boxSizeAt(raf, pos, to) ?: break
            val type = String(
                run { raf.seek(pos + 4); ByteArray(4).also { raf.readFully(it) } },
                Charsets.ISO_8859_1
            )
            if (type == "data" && size >= 16L) {
                // The text is everything after the 16-byte header. A 40-byte data box gives 24
                // bytes of text.
                val n = (size - 16L).toInt()
                val b = ByteArray(n).also { raf.seek(pos + 16L); raf.readFully(it) }
                val value = String(b, Charsets.UTF_8).trim()
                if (value.isNotEmpty() && value.length <= MAX_TEXT) {
                    return value
                }
                return null
            }
            pos += size
            if (size < 8) break
        }
        return null
    }

    /** Finds a child box named [name] within [start, end); returns its (contentStart, contentEnd). */
    private fun findBox(
        raf: RandomAccessFile,
        start: Long,
        end: Long,
        name: String
    ): Pair<Long, Long>? {
        var pos = start
        while (pos + 8 <= end) {
            val size = boxSizeAt(raf, pos, end) ?: return null
            raf.seek(pos + 4)
            val type = String(ByteArray(4).also { raf.readFully(it) }, Charsets.ISO_8859_1)
            if (type == name) return Pair(pos + 8, pos + size)
            pos += size
            if (size < 8) return null
        }
        return null
    }

    // Size of the box header at `at`: 0 = to end of the enclosing container, 1 = unsupported
    // 64-bit-extended. Bails (null) rather than trusting a size that runs past the parent.
    private fun boxSizeAt(raf: RandomAccessFile, at: Long, parentEnd: Long): Long? {
        val hb = ByteArray(8).also { raf.seek(at); raf.readFully(it) }
        // Reading the size as unsigned keeps values of 2^31 and above from turning negative.
        val sz = be32u(hb, 0)
        val realSize = when (sz) {
            1L -> return null // 64-bit size unsupported
            0L -> parentEnd - at
            else -> sz
        }
        // For example, a box at 100 with size 50 inside a parent ending at 120 is rejected.
        if (realSize < 8 || at + realSize > parentEnd) return null
        return realSize
    }

    // ── primitives ──
    private fun syncSafe(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0x7F) shl 21) or ((b[o + 1].toInt() and 0x7F) shl 14) or
            ((b[o + 2].toInt() and 0x7F) shl 7) or (b[o + 3].toInt() and 0x7F)

    private fun be32(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xFF) shl 24) or ((b[o + 1].toInt() and 0xFF) shl 16) or
            ((b[o + 2].toInt() and 0xFF) shl 8) or (b[o + 3].toInt() and 0xFF)

    private fun be32u(b: ByteArray, o: Int): Long = be32(b, o).toLong() and 0xFFFFFFFFL

    private fun indexOfZero(b: ByteArray, from: Int): Int {
        for (i in from until b.size) if (b[i] == 0.toByte()) return i
        return -1
    }
}
