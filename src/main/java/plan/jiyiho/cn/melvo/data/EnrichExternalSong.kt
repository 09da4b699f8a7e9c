package plan.jiyiho.cn.melvo.data

/**
 * Marks the external song [id] as enriched and, when metadata was read, files it under an album
 * derived from the artist and takes over its name and duration where they are set.
 */
fun enrichExternalSong(id: String, meta: MelvoStore.ExternalMeta?) {
    // Recorded even when meta is null, so a failed read still marks the id enriched.
    MelvoStore.enrichedExternal.add(id)
    if (meta == null) return
    val ext = MelvoStore.externalSongs[id] ?: return
    // One album id per artist name; a blank artist gets an album of its own per song.
    val aid = if (meta.artist.isNotBlank()) "ext-a-${meta.artist.hashCode()}" else "ext-a-$id"
    if (MelvoStore.album(aid) == null) MelvoStore.putExternalAlbum(aid, meta.artist, meta.artUri)
    MelvoStore.externalSongs[id] = ext.copy(
        name = meta.name.ifBlank { ext.name },
        albumId = aid,
        durSec = if (meta.durSec > 0) meta.durSec else ext.durSec
    )
}
