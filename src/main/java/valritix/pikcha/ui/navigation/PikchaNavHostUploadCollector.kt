package valritix.pikcha.ui.navigation

import android.content.res.Resources
import valritix.pikcha.R
import valritix.pikcha.domain.group.PictureUploader
import valritix.pikcha.domain.group.repo.GroupRepository
import valritix.pikcha.ui.common.MessageStyle
import valritix.pikcha.ui.common.groupTitle
import valritix.pikcha.ui.common.toUiText
import valritix.pikcha.ui.components.MessageAction
import valritix.pikcha.ui.components.MessageState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

/**
 * Turns each [PictureUploader.Result] into a message: success, or an error with a Retry
 * action that sends the same image to the same group again.
 *
 * The group title is looked up from the current group list on every emission; an unknown
 * group yields an empty title.
 */
internal class PikchaNavHostUploadCollector(
    private val groups: GroupRepository,
    private val messages: MessageState,
    private val resources: Resources,
    private val uploader: PictureUploader,
) : FlowCollector<PictureUploader.Result> {
    override suspend fun emit(result: PictureUploader.Result) {
        // first() takes one snapshot of the group list and suspends until the repository emits
        // one.
        val groupTitle = groups.groups.first()
            .firstOrNull { it.id == result.groupId }?.let { resources.groupTitle(it) }.orEmpty()
        val error = result.error
        // A null error means the upload succeeded.
        if (error == null) {
            messages.show(resources.getString(R.string.picker_sent, groupTitle), MessageStyle.Success)
        } else {
            // The error line is the failure text, ". ", then the resolved error. Retry resends the
            // groupId and image captured from this result.
            messages.show(
                resources.getString(R.string.picker_send_failed, groupTitle) +
                    ". " + error.toUiText().resolve(resources),
                MessageStyle.Error,
                MessageAction(resources.getString(R.string.retry)) { uploader.send(result.groupId, result.image) },
            )
        }
    }
}
