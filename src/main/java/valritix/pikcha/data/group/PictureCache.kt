package valritix.pikcha.data.group

import android.content.Context
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Pictures of the groups kept as files in `filesDir/picture-cache/`, one per picture id.
 * Ids are arbitrary strings, so each file is named by the id's SHA-256.
 */
class PictureCache(context: Context, private val client: OkHttpClient) {

    private val dir = File(context.filesDir, "picture-cache")

    /**
     * The cached file as a `file:` URI, downloading [url] first when the picture isn't cached yet;
     * [url] itself when it can't be had.
     */
    suspend fun localUrl(pictureId: String, url: String): String = withContext(Dispatchers.IO) {
        val file = fileOf(pictureId)
        if (!file.exists()) {
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) return@withContext url
                    write(file, response.body.bytes())
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Offline or not an http(s) url: show the remote one.
                return@withContext url
            }
        }
        Uri.fromFile(file).toString()
    }

    /** Caches [bytes] as the picture [pictureId]. */
    fun put(pictureId: String, bytes: ByteArray) = write(fileOf(pictureId), bytes)

    /** Drops the files of pictures not in [ids]. */
    fun retain(ids: Collection<String>) {
        val keep = ids.mapTo(HashSet()) { fileOf(it).name }
        dir.listFiles()?.filter { it.name !in keep }?.forEach { it.delete() }
    }

    private fun write(file: File, bytes: ByteArray) {
        dir.mkdirs()
        // Through a temporary file, so a half-written picture is never taken for a cached one.
        val tmp = File(dir, file.name + ".tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }

    private fun fileOf(pictureId: String): File {
        val hash = MessageDigest.getInstance("SHA-256").digest(pictureId.toByteArray())
        return File(dir, hash.joinToString("") { "%02x".format(it) } + ".jpg")
    }
}
