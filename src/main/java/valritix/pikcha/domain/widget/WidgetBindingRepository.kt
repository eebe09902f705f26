package valritix.pikcha.domain.widget

import kotlinx.coroutines.flow.Flow

/**
 * Связи виджетов с группами: к какой группе привязан каждый размещённый виджет.
 */
interface WidgetBindingRepository {

    /** appWidgetId → groupId для всех размещённых виджетов. */
    val bindings: Flow<Map<Int, String>>

    /** Привязывает виджет к группе. */
    suspend fun bind(appWidgetId: Int, groupId: String)

    /** Удаляет связи указанных виджетов. */
    suspend fun unbind(appWidgetIds: List<Int>)
}
