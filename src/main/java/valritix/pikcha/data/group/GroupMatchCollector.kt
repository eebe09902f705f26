/*
 * For each emitted list, forwards the first group whose id equals groupId to the wrapped
 * collector, or null when none matches.
 */
package valritix.pikcha.data.group

import valritix.pikcha.domain.group.model.Group

import kotlinx.coroutines.flow.FlowCollector

internal class GroupMatchCollector(
    private val collector: FlowCollector<Group?>,
    private val groupId: String,
) : FlowCollector<List<Group>> {
    override suspend fun emit(value: List<Group>) {
        collector.emit(
            value.find { it.id == groupId },
        )
    }
}
