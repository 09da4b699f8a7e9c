package plan.jiyiho.cn.melvo.data

import android.content.Context
import android.net.Uri

/** Reads the metadata of an external track through [MelvoStore.readExternalMeta]. */
suspend fun fetchExternalMeta(context: Context, uri: Uri, id: String): MelvoStore.ExternalMeta? {
    // A null result means no metadata, which enrichExternalSong handles by only marking the id.
    return MelvoStore.readExternalMeta(context, uri, id)
}
