package valritix.pikcha.data.group

import valritix.pikcha.domain.group.model.Group

import java.io.File

/** Persists the full group state in a JSON file. */
class GroupsFileStore(private val file: File) {
    /** Returns the last saved groups, or an empty list when none are stored or they can't be read. */
    fun load(): List<Group> {
        if (!file.exists()) return emptyList()
        return runCatching { parseGroups(file.readText()) }.getOrDefault(emptyList())
    }

    /** Replaces the stored groups with [list], writing through a temporary file first. */
    fun save(list: List<Group>) {
        val tmp = File(file.path + ".tmp")
        tmp.writeText(list.toJson())
        // renameTo may not replace an existing file, so the target is deleted and the rename
        // retried; between the two steps no stored file exists.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }
}
