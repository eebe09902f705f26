// Stand-in for the push SDK's file data store (com.vk.push.core.filedatastore, absent from this
// repo): keeps one JSON object in a file; edits are serialized and written through a temp file.
package com.vk.push.core.filedatastore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

interface JsonSerializer {
    fun toJson(): JSONObject
}

interface JsonDeserializer<T> {
    fun JSONObject.fromJson(): T
}

class FileDataStore<T : JsonSerializer>(
    private val file: File,
    private val deserializer: JsonDeserializer<T>,
) {
    private val mutex = Mutex()

    suspend fun read(): T? = mutex.withLock { withContext(Dispatchers.IO) { load() } }

    /** False when the new data could not be made or written; the file then keeps the old data. */
    suspend fun edit(transform: (T?) -> T): Boolean = mutex.withLock {
        withContext(Dispatchers.IO) {
            runCatching {
                val json = transform(load()).toJson().toString()
                file.parentFile?.mkdirs()
                val temp = File(file.path + ".tmp")
                temp.writeText(json)
                temp.renameTo(file)
            }.getOrDefault(false)
        }
    }

    // A missing or unreadable file counts as no data.
    private fun load(): T? = runCatching {
        with(deserializer) { JSONObject(file.readText()).fromJson() }
    }.getOrNull()
}
