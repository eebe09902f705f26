package valritix.pikcha.ui.screen.home

import androidx.compose.runtime.Composable
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.GroupStatus

/**
 * One group row. A Pending request and an accepted group need different cards but live in the same list,
 * so the card is chosen by the group status.
 */
@Composable
fun HomeGroupItem(
    group: Group,
    state: HomeState,
    eventHandler: (HomeEvent) -> Unit,
) {
    // Only Pending gets the request card; every other status falls through to the full GroupCard.
    if (group.status == GroupStatus.Pending) {
        PendingGroupCard(
            group = group,
            isCancelling = group.id in state.cancellingGroups,
            onCancel = { eventHandler(HomeEvent.OnCancelRequestClick(group.id)) },
        )
    } else {
        // Flags come from id membership in state sets, shown only while the id is present.
        GroupCard(
            group = group,
            onWidget = group.id in state.groupsOnWidget,
            isUploading = group.id in state.uploadingGroups,
            eventHandler = eventHandler,
        )
    }
}
