/*
 * Uploads pictures to groups in the background, at most one at a time per group id. send
 * atomically claims the id in uploading, launches the repository call in the given scope, then
 * frees the id and emits a Result holding any failure.
 */
package valritix.pikcha.domain.group

import valritix.pikcha.domain.group.model.LocalImage
import valritix.pikcha.domain.group.repo.GroupRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Загрузка фото в группу в фоне: не больше одной загрузки на группу,
 * исход каждой публикуется в [results].
 */
class PictureUploader(
    private val groupRepository: GroupRepository,
    private val scope: CoroutineScope,
) {
    private val mutableUploading = MutableStateFlow<Set<String>>(emptySet())
    val uploading: StateFlow<Set<String>> = mutableUploading.asStateFlow()

    private val mutableResults = MutableSharedFlow<Result>(extraBufferCapacity = 8)
    val results: SharedFlow<Result> = mutableResults.asSharedFlow()

    fun send(groupId: String, image: LocalImage): Boolean {
        // Загрузка стартует, только если для этой группы ещё ничего не грузится
        var started = false
        // The lambda can rerun on contention, so started is set on each try and keeps the value
        // from the attempt that commits.
        mutableUploading.update { current ->
            started = groupId !in current
            current + groupId
        }
        if (!started) return false

        scope.launch {
            val outcome = groupRepository.sendPicture(groupId, image)
            // The id is freed before emitting, so a collector reacting to the Result can already
            // start the next upload for that group.
            mutableUploading.update { it - groupId }
            mutableResults.emit(Result(groupId = groupId, image = image, error = outcome.exceptionOrNull()))
        }
        return true
    }

    data class Result(
        val groupId: String,
        val image: LocalImage,
        val error: Throwable?,
    )
}
