/*
 * Declares per-group picture history as an observable Flow of Picture lists.
 */
package valritix.pikcha.domain.group.repo

import valritix.pikcha.domain.group.model.Picture
import kotlinx.coroutines.flow.Flow

/** История снимков группы. */
interface PictureHistoryRepository {

    fun history(groupId: String): Flow<List<Picture>>
}
