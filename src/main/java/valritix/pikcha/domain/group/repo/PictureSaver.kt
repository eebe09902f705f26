package valritix.pikcha.domain.group.repo

import valritix.pikcha.domain.group.model.Picture

/**
 * Сохранение картинки из группы на устройство.
 */
interface PictureSaver {

    /** Нужно ли перед сохранением разрешение на доступ к хранилищу. */
    val needsStoragePermission: Boolean

    /** Сохраняет [picture]. */
    suspend fun save(picture: Picture): Result<Unit>
}
