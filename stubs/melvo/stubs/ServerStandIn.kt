// Stand-in for the servers the app reaches: the lyrics servers (LRCLIB /api/get and /api/search, AMLL
// /v1/lyrics/search and /v1/lyrics/get) and the update server (its app.json and the APK it names). One HTTP
// server on loopback answers them from a data folder: lrclib/*.json holds LRCLIB records (trackName,
// artistName, duration, syncedLyrics), amll/*.json AMLL entries (musicNames, artistNames, ncmMusicIds,
// qqMusicIds, and the TTML under "lyrics"); any other path is served as the file it names (update/app.json,
// update/*.apk). pointApp() sets the system properties through which the app builds its URLs.
package melvo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class ServerStandIn(private val root: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"
    /** Paths asked for, in order, as the server saw them. */
    val requests = mutableListOf<String>()

    init {
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun pointApp() {
        System.setProperty("melvo.lrclib.url", base)
        System.setProperty("melvo.amll.url", base)
        System.setProperty("melvo.update.url", "$base/update/app.json")
    }

    override fun close() {
        server.stop(0)
        listOf("melvo.lrclib.url", "melvo.amll.url", "melvo.update.url").forEach { System.clearProperty(it) }
    }

    private fun handle(x: HttpExchange) {
        val path = x.requestURI.path
        synchronized(requests) { requests += path }
        val q = (x.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val reply: Pair<Int, ByteArray> = when (path) {
            "/api/get" -> records("lrclib").firstOrNull {
                same(it.optString("trackName"), q["track_name"]) && same(it.optString("artistName"), q["artist_name"]) &&
                    abs(it.optInt("duration") - (q["duration"]?.toIntOrNull() ?: -99)) <= 2
            }?.let { 200 to it.toString().toByteArray() } ?: (404 to "{}".toByteArray())
            "/api/search" -> 200 to JSONArray(records("lrclib").filter {
                words(q["q"]).all { w -> (it.optString("artistName") + " " + it.optString("trackName")).lowercase().contains(w) }
            }).toString().toByteArray()
            "/v1/lyrics/search" -> 200 to JSONObject().put("data", JSONObject().put("items", JSONArray(records("amll").filter {
                val names = list(it, "musicNames"); val artists = list(it, "artistNames")
                (q["musicName"]?.let { n -> names.any { m -> m.lowercase().contains(n.lowercase()) } } ?: true) &&
                    (q["artistName"]?.let { n -> artists.any { m -> m.lowercase().contains(n.lowercase()) } } ?: true) &&
                    words(q["q"]).all { w -> (names + artists).joinToString(" ").lowercase().contains(w) }
            }.map { JSONObject(it.toString()).apply { remove("lyrics") } }))).toString().toByteArray()
            "/v1/lyrics/get" -> records("amll").firstOrNull {
                q["ncmMusicId"]?.let { id -> id in list(it, "ncmMusicIds") } ?: (q["qqMusicId"]?.let { id -> id in list(it, "qqMusicIds") } ?: false)
            }?.let { 200 to JSONObject().put("data", JSONObject().put("lyrics", it.optString("lyrics"))).toString().toByteArray() }
                ?: (404 to "{}".toByteArray())
            else -> File(root, path.trimStart('/')).takeIf { it.isFile && it.canonicalPath.startsWith(root.canonicalPath) }
                ?.let { 200 to it.readBytes() } ?: (404 to ByteArray(0))
        }
        x.sendResponseHeaders(reply.first, if (reply.second.isEmpty()) -1 else reply.second.size.toLong())
        x.responseBody.use { it.write(reply.second) }
    }

    private fun records(dir: String): List<JSONObject> =
        File(root, dir).listFiles { f -> f.extension == "json" }.orEmpty().sortedBy { it.name }.map { JSONObject(it.readText()) }

    private fun list(o: JSONObject, key: String): List<String> =
        o.optJSONArray(key)?.let { a -> List(a.length()) { a.optString(it) } }.orEmpty()

    private fun same(a: String, b: String?) = b != null && a.trim().equals(b.trim(), ignoreCase = true)

    private fun words(q: String?): List<String> = q.orEmpty().lowercase().split(' ', '-').filter { it.isNotBlank() }
}
