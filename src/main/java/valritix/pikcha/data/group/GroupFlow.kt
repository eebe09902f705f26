/*
 * Narrows a stream of group lists to a single group: each list the upstream emits goes through
 * GroupMatchCollector, which emits the group whose id equals groupId, or null.
 */
package valritix.pikcha.data.group

import valritix.pikcha.domain.group.model.Group

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GroupFlow(
    private val upstream: Flow<List<Group>>,
    private val groupId: String,
) : Flow<Group?> {
    override suspend fun collect(collector: FlowCollector<Group?>) {
        upstream.collect(
            GroupMatchCollector(
                collector = collector,
                groupId = groupId,
            ),
        )
    }
}
