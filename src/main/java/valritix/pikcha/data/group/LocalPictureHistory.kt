package valritix.pikcha.data.group

import android.content.Context
import valritix.pikcha.domain.group.model.Picture
import valritix.pikcha.domain.group.repo.PictureHistoryRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * El historial de lo que este dispositivo envió/recibió por grupo, en JSON
 * con escritura atómica.
 *
 * Se guarda el resumen del disparo (URL, autor, hora). Las etiquetas no se
 * conservan.
 */
class LocalPictureHistory(context: Context) : PictureHistoryRepository {

    private val file = File(context.filesDir, "picture-history.json")
    private val state = MutableStateFlow(load())

    override fun history(groupId: String): Flow<List<Picture>> =
        state.map { it[groupId].orEmpty() }.distinctUntilChanged()

    /**
     * Apunta el disparo (idempotente: repetir por id se ignora). Etiquetas
     * vacías: el historial no guarda etiquetas (ver nota de la clase).
     */
    suspend fun record(groupId: String, picture: Picture) {
        val current = state.value[groupId].orEmpty()
        if (current.any { it.id == picture.id }) return
        val entry = picture.copy(reactions = emptyList())
        state.update { map ->
            val list = listOf(entry) + map[groupId].orEmpty()
            // Newest first, capped at MAX_PER_GROUP, so a picture older than the 100 kept ones is
            // dropped right away.
            map + (groupId to list.sortedByDescending { it.sentAt }.take(MAX_PER_GROUP))
        }
        save()
    }

    /** Descarta el historial de los grupos que no están en [groupIds]. */
    suspend fun retainGroups(groupIds: Collection<String>) {
        // Skips the write when no group would be removed.
        if (state.value.keys.all { it in groupIds }) return
        state.update { map -> map.filterKeys { it in groupIds } }
        save()
    }

    /** ids de todas las fotos del historial. */
    fun pictureIds(): Set<String> =
        state.value.values.flatten().mapTo(LinkedHashSet()) { it.id }

    /** Archivo temporal + rename. */
    private suspend fun save() = withContext(Dispatchers.IO) {
        // Write errors are swallowed, and the in-memory state keeps the change anyway.
        runCatching {
            val root = JSONObject()
            for ((groupId, pictures) in state.value) {
                root.put(groupId, JSONArray(pictures.map { it.toJson() }))
            }
            val tmp = File(file.path + ".tmp")
            tmp.writeText(root.toString())
            // renameTo can fail when the target already exists, so the old file is deleted and the
            // rename retried; otherwise the history would stay stale.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        }
    }

    private fun load(): Map<String, List<Picture>> =
        runCatching {
            // A missing file gives an empty history, and so does an unreadable one, through
            // getOrDefault.
            if (!file.exists()) return emptyMap()
            val root = JSONObject(file.readText())
            root.keys().asSequence().associateWith { groupId ->
                val array = root.getJSONArray(groupId)
                List(array.length()) { array.getJSONObject(it).toPicture() }
            }
        }.getOrDefault(emptyMap())

    private fun Picture.toJson() = JSONObject()
        .put("id", id)
        .put("url", url)
        .put("authorName", authorName)
        .put("authorId", authorId)
        .put("caption", caption)
        .put("sentAt", sentAt)

    private fun JSONObject.toPicture() = Picture(
        id = getString("id"),
        url = getString("url"),
        authorName = getString("authorName"),
        authorId = optString("authorId").ifEmpty { null },
        caption = optString("caption").ifEmpty { null },
        sentAt = getLong("sentAt"),
    )

    private companion object {
        // Máximo de fotos guardadas por grupo (las más recientes).
        const val MAX_PER_GROUP = 100
    }
}
