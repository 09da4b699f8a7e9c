// Stand-in for Android's media scanner: MediaScannerConnection.scanFile makes MediaStoreStandIn index
// each path (as the device's scanner adds it to MediaStore) and reports its content URI to the callback.
// Registered for every Robolectric run in src/test/resources/robolectric.properties.
package melvo.stubs

import android.content.Context
import android.media.MediaScannerConnection
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaScannerConnection::class)
class MediaScannerStandIn {
    companion object {
        @JvmStatic @Implementation
        fun scanFile(context: Context, paths: Array<String>, mimeTypes: Array<String>?, callback: MediaScannerConnection.OnScanCompletedListener?) {
            paths.forEach { path -> callback?.onScanCompleted(path, MediaStoreStandIn.index(File(path))) }
        }
    }
}
