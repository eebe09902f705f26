/*
 * Holds the whole home screen state as one read-only value, which starts loading with no name,
 * groups or open menu.
 */
package valritix.pikcha.ui.screen.home

import valritix.pikcha.domain.group.model.Group

/**
 * The string sets all start empty, and each change is a new copy.
 */
data class HomeState(
    val isLoading: Boolean = true,
    val myName: String = "",
    val groups: List<Group> = emptyList(),
    val groupsOnWidget: Set<String> = emptySet(),
    val isMenuOpen: Boolean = false,
    val isCreatingGroup: Boolean = false,
    val uploadingGroups: Set<String> = emptySet(),
    val cancellingGroups: Set<String> = emptySet(),
    val isRefreshing: Boolean = false,
    val isOffline: Boolean = false
)
