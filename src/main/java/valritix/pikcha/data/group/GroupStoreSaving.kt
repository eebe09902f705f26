package valritix.pikcha.data.group

import valritix.pikcha.domain.group.model.Group

/** Saves [list] to the repository's store, ignoring any failure. */
internal fun saveGroups(
    repository: ApiGroupRepository,
    list: List<Group>,
) {
    // Exceptions from the store are dropped, so a failed save goes unreported.
    runCatching {
        repository.store.save(list)
    }
}
